/* Stand-in for an outside library's result payload, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package payloads;

public class Payload {
}
