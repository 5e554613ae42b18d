/* Stand-in for the datatransport event store's query lambda, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package queries;

public final class QueryFunction {
    public final int kind;

    public QueryFunction(int kind) {
        this.kind = kind;
    }
}
