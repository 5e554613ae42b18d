/* Stand-in for the firebase_auth Flutter plugin's action-code data message (outside code no registry serves). Only unreached auth branches of app.channel.ChannelHandler use it. */
package app.bridge;

public final class AuthActionCode {
    public String email;
    public String previousEmail;
}
