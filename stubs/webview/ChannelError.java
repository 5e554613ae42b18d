/* Stand-in for the webview Flutter plugin's error type (outside code no registry serves): code, message and details. Only an unreached branch of tasks.TaskRunner uses it. */
package webview;

public class ChannelError extends RuntimeException {
    public final String code;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
