/* Stand-in for the WebViewClient host of the webview Flutter plugin (outside code no registry serves); only its class state is read. */
package app.webview;

public class ClientHandler {
    public static int state;
}
