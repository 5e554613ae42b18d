/*
 * Handles navigation inside a popup by first asking the parent's webViewClient, given the stored
 * view, which WindowChromeClient sets to the opening WebView. If that client does not take the
 * request, the URL is loaded in the stored view. Returning true always keeps the popup itself from
 * loading it.
 */
package app.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PopupWebViewClient extends WebViewClient {
    public PopupWebViewClient(WindowChromeClient windowChromeClient, WebView webView) {
        super();
        this.parent = windowChromeClient;
        this.view = webView;
    }

    public final WindowChromeClient parent;
    public final WebView view;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        if (!this.parent.webViewClient.shouldOverrideUrlLoading(this.view, webResourceRequest))
            this.view.loadUrl(webResourceRequest.getUrl().toString());
        return true;
    }
}
