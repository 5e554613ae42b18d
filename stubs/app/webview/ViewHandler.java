/* Stand-in for the WebView host of the webview Flutter plugin (outside code no registry serves); only its class state is read. */
package app.webview;

public class ViewHandler {
    public static int state;
}
