/* Stand-in for a library object owning a Handler (handler). Only ResultMapper kind 1, which nothing constructs, uses it. */
package handler;

import android.os.Handler;

public class HandlerHolder {
    public Handler handler;
}
