/* Stand-in for an outside library's event context, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package contexts;

public class EventContext {
    public Object handler;
}
