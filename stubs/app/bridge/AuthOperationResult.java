/* Stand-in for the firebase_auth Flutter plugin's action-code info message (outside code no registry serves). Only unreached auth branches of app.channel.ChannelHandler use it. */
package app.bridge;

public final class AuthOperationResult {
    public AuthOperation operation;
    public AuthActionCode data;
}
