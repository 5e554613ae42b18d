/* Stand-in for a library runnable (androidx.lifecycle.e0_2) that no registry serves; its bodies are not in this tree, so it runs its target when that is a Runnable. Only unreached branches post it. */
package androidx.lifecycle;

public final class e0_2 implements Runnable {
    public final Object target;
    public final int kind;

    public e0_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (target instanceof Runnable) ((Runnable) target).run();
    }
}
