/* Stand-in for the firebase_auth Flutter plugin's error with a code and details (outside code no registry serves). Only unreached auth branches of app.channel.ChannelHandler use it. */
package app.bridge;

public class ProviderNotLinkedException extends RuntimeException {
    public final String code;
    public final Object details;

    public ProviderNotLinkedException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
