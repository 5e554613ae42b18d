/* Stand-in for the firebase_auth Flutter plugin's action-code operation enum (outside code no registry serves). Only unreached auth branches of app.channel.ChannelHandler use it. */
package app.bridge;

public enum AuthOperation {
    PASSWORD_RESET,
    VERIFY_EMAIL,
    RECOVER_EMAIL,
    EMAIL_SIGN_IN,
    VERIFY_AND_CHANGE_EMAIL,
    REVERT_SECOND_FACTOR_ADDITION
}
