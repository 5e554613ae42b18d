/* Stand-in for a library callback runnable (tasks). Only ResultMapper kind 1, which nothing constructs, uses it. */
package tasks;

public abstract class CallbackRunnable implements Runnable {
}
