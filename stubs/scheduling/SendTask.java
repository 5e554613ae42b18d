/* Stand-in for the datatransport scheduler's persist-and-schedule step (scheduling), private in the served library; it keeps the event it would store. Only an unreached branch of tasks.TaskRunner uses it. */
package scheduling;

public final class SendTask implements Runnable {
    public final int kind;
    public final EventScheduler scheduler;
    public final Object event;
    public final Object payload;

    public SendTask(int kind, EventScheduler scheduler, Object event, Object payload) {
        this.kind = kind;
        this.scheduler = scheduler;
        this.event = event;
        this.payload = payload;
    }

    @Override
    public void run() {
    }
}
