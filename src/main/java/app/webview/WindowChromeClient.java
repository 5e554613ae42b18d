package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Creates a popup WebView for window.open-style requests.
 */
public class WindowChromeClient  extends WebChromeClient {
    public WebViewClient webViewClient;

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returns false, declining the new window, when no webViewClient is set. In that case no
        // popup WebView is made.
        if (this.webViewClient == null) {
            return false;
        }

        WebView popupWebView = new WebView(webView.getContext());

        popupWebView.setWebViewClient(new PopupWebViewClient(this, webView));

        // The WebView must be placed in the transport before sendToTarget. The message delivers it
        // to the opener.
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);

        resultMsg.sendToTarget();
        return true;
    }
}
