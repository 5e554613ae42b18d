/*
 * Builds a locked-down WebView, generates the map page HTML in memory, and loads a fixed URL on
 * the reserved .invalid domain; PageWebViewClient supplies the HTML for that URL from a shared
 * holder. Page scripts reach native code through a MapEvents message listener that accepts only
 * that origin. After load, updateRouteAndMarker pushes route and marker state into page functions.
 * dispose tears the WebView down once, and the disposed flag stops later updates.
 */
package app.whiteboard

import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import bridge.WebViewBridge as MapEventsListener
import json.JsonLiterals
import app.platform.DefaultValueFactory
import kotlin.jvm.internal.Ref
import java.net.URI
import app.whiteboard.MapHostView as MapHostContainer
import app.whiteboard.MapAccess as MapAccessConfig
import app.whiteboard.BridgeCallback as ActionCallbacks
import app.whiteboard.BridgeCallback as MapEventCallback

/**
 * Hosts the whiteboard map page inside a WebView.
 *
 * The WebView is configured with these constraints:
 *   - JavaScript enabled
 *   - file and content access disabled
 *   - third-party cookies blocked via CookieManager.setAcceptThirdPartyCookies
 *   - page loaded from whiteboard-map.invalid
 *
 * An early script forwards window.webkit.messageHandlers.mapEvent.postMessage to the
 * MapEvents bridge.
 */
class WhiteboardMapView(
    container: MapHostContainer,
    initialParams: Map<String, Any?>,
    val config: MapAccessConfig?,
    loadAsset: (String) -> String,
    val viewId: String,
    val callbacks: ActionCallbacks,
    val eventSink: MapEventCallback,
) {
    var params: Map<String, Any?> = initialParams
    var routeVersion: Int = 0
    var disposed: Boolean = false
    var loaded: Boolean = false
    /** Route results are no longer taken once the view is disposed. */
    var routesClosed: Boolean = false
    /**
     * True only for the exact string "apple"; any other or missing provider selects the other HTML
     * asset.
     */
    val isApple: Boolean = params["provider"] == "apple"
    val sceneParams: Map<String, Any?> = params.filterKeys { it !in listOf("selectedMarker", "route") }
    val webView: WebView = WebView(container.context)
    val origin = "https://whiteboard-map.invalid"

    init {
        // Beyond the flags listed above, DOM and database storage, geolocation, popups, caching
        // and mixed content are also turned off, so the page has no web storage and cannot open
        // new windows.
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            databaseEnabled = false
            setGeolocationEnabled(false)
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)

        // Messages are delivered only from frames whose origin equals origin, which is also the
        // origin of pageUrl. The generated page can post to native code, but any other site loaded
        // in this view cannot.
        WebViewCompat.addWebMessageListener(webView, "MapEvents", setOf(origin), MapEventsListener(this, 14))

        val defaults = DefaultValueFactory(8)
        // The client reads the page HTML from this holder once the page URL is requested.
        val html = Ref.ObjectRef<String>()
        // Set before the client is attached so the holder is never null. The real HTML is assigned
        // below, before loadUrl, so the page request receives it.
        html.element = ""
        val pageUrl = "$origin/whiteboard-sdk-map"
        webView.webViewClient = PageWebViewClient(pageUrl, html, defaults, this, 1)
        container.addView(webView)

        val htmlAsset = if (isApple) "android-apple-map-v1.html" else "android-amap-document-v1.html"
        val baseHtml = loadAsset(htmlAsset)
        html.element = when {
            // The Apple provider falls back to the placeholder page as well.
            isApple || !isApple && config == null -> "<!doctype html><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>body{margin:0;padding:16px;background:#F2F4F0;color:#69716D;font:14px/1.5 system-ui}</style><p>${if (params["language"] == "en") "Map unavailable. Other page controls remain usable." else "地图暂不可用，页面其他操作仍可使用。"}</p>"
            isApple -> baseHtml.replace("WB_APPLE_TOKEN_JSON", JsonLiterals.toJson(""))
            else -> {
                val accessConfig = config!!
                // Keeps only the scheme and authority of the service URL, including any port, and
                // drops the path and query. The result replaces the template origin in the page.
                val uri = URI(accessConfig.serviceUrl)
                val serviceOrigin = "${uri.scheme}://${uri.rawAuthority}"
                baseHtml
                    .replace("WB_MAP_SERVICE_HOST_JSON", JsonLiterals.toJson(accessConfig.serviceUrl))
                    .replace("https://wb-map-template.invalid", serviceOrigin)
                    .replace("WB_MAP_PUBLIC_KEY", Uri.encode(accessConfig.publicKey))
                    .replace("WB_MAP_UNAVAILABLE", if (params["language"] == "en") "Map unavailable" else "地图暂不可用")
                    .replace("WB_MAP_PLACES", if (params["language"] == "en") "Places" else "地点")
            }
        }.replace(
            "WB_MAP_SCENE_JSON",
            JsonLiterals.toJson(if (isApple) params else params.filterKeys { it != "selectedMarker" }),
        ).replace(
            "<script>",
            "<script>window.webkit={messageHandlers:{mapEvent:{postMessage:value=>MapEvents.postMessage(JSON.stringify(value))}}};",
            ignoreCase = false,
        )
        webView.loadUrl(pageUrl)
    }

    fun updateRouteAndMarker() {
        // Does nothing until loaded is set, and nothing after dispose. The ?.() calls make the
        // script a no-op when the page has not defined these functions.
        if (!loaded || disposed) return
        val script = "window.whiteboardUpdateRoute?.(${JsonLiterals.toJson(params["route"])},${routeVersion});window.whiteboardSelectMarker?.(${JsonLiterals.toJson(params["selectedMarker"])});"
        webView.evaluateJavascript(script, null)
    }

    fun dispose() {
        // Repeat calls return at once, so teardown runs only once.
        if (disposed) return
        disposed = true
        routesClosed = true
        val current = webView
        // The order matters: the page is told it is going away, then the listener is removed while
        // the view is still alive, then loading stops. The view leaves its parent before destroy,
        // after which it must not be used.
        current.evaluateJavascript("dispatchEvent(new Event('pagehide'))", null)
        WebViewCompat.removeWebMessageListener(current, "MapEvents")
        current.stopLoading()
        (current.parent as? ViewGroup)?.removeView(current)
        current.destroy()
    }

}
