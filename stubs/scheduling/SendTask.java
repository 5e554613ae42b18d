/* Stand-in for the datatransport scheduler's persist-and-schedule step (scheduling), private in the served library; it keeps the event it would store. Only an unreached branch of tasks.TaskRunner uses it. */
package scheduling;

public final class SendTask implements Runnable {
    public final int kind;
    public final EventScheduler scheduler;
    public final Object transportContext;
    public final Object event;

    public SendTask(int kind, EventScheduler scheduler, Object transportContext, Object event) {
        this.kind = kind;
        this.scheduler = scheduler;
        this.transportContext = transportContext;
        this.event = event;
    }

    @Override
    public void run() {
    }
}
