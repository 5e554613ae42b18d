/* Stand-in for Firebase Auth (not served): turns a resolved second-factor request into its sign-in result. */
package auth;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.MultiFactorResolver;

public class ResolverContinuation implements Continuation<Object, Task<Object>> {
    public final MultiFactorResolver resolver;
    public final int kind;

    public ResolverContinuation(MultiFactorResolver resolver, int kind) {
        this.resolver = resolver;
        this.kind = kind;
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        return task;
    }
}
