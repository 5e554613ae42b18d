/*
 * Hosts one sandboxed HTML page per instance in a WebView that is overlaid on a Flutter-owned
 * WebView, and drives it through the "whiteboard/html_host" method channel. "present" checks its
 * input, builds the page, its message listeners and a MaterialSession when the instance or token
 * changes, and then positions the overlay and its holes. "visibility" and applyVisible attach or
 * detach the overlay and tell the iframe whether it is interactive. The remaining calls need the
 * current instance and token: they grant map access, forward data messages, answer device and
 * location requests, and take snapshots. teardown releases everything, and every rebuild calls it
 * before new state is assigned.
 */
package app.whiteboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AbsoluteLayout
import android.widget.FrameLayout
import app.billing.DeviceDataPlugin
import app.billing.LocationCallback
import app.billing.LocationRequestTask
import app.billing.LocationResponseHandler
import app.billing.RequestCancelAction as SensorUnregisterAction
import app.connectivity.AuthorizationHandler
import app.connectivity.ConnectivityResult
import app.connectivity.SessionUtil
import app.dispatch.DispatchHandler
import app.geometry.FrameOps
import app.input.StateInputListener
import app.media.MediaHelper
import app.platform.DefaultValueFactory
import app.webview.ResultMapper
import app.webview.WebViewLookup
import app.platform.PlatformUtils
import androidx.webkit.WebViewCompat
import io.flutter.plugin.common.MethodChannel.Result as ChannelResult
import io.flutter.plugin.common.MethodCall
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel
import app.whiteboard.MaterialServer as MaterialSession
import app.whiteboard.PageWebViewClient as Client
import app.whiteboard.EnvironmentNotifier as DeviceConnectHandler
import app.whiteboard.EnvironmentReporter as ContextRequestHandler
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.UUID
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Holds all per-instance state in mutable fields. These fields are reset together by teardown, so
 * a maintainer adding a field should also clear it there.
 */
class WhiteboardHtmlHost(val hostContext: FlutterPluginBinding) : MethodCallHandler {
    /**
     * instanceId and token identify the current page. Both are set together from non-null
     * arguments when the page is built, and both are cleared together in teardown.
     */
    var instanceId: String? = null;  var token: String? = null
    /**
     * hostView is the Flutter WebView the overlay is added to, webView is the page WebView inside
     * the overlay, and overlay is the container that is positioned, holed and snapshotted.
     */
    var hostView: WebView? = null; var webView: WebView? = null; var overlay: MapHostView? = null
    /**
     * visible records what the last "present" asked for, and a later "visibility" call can only
     * narrow it. presented is read by the data handlers and cleared only in teardown.
     */
    var visible = false; var interactive = false; var presented = false
    var session: MaterialSession? = null; var pageBridge: PageBridge? = null
    /**
     * pendingCleanup cancels an outstanding location request. It is invoked and cleared on
     * teardown, on hiding, and before a new context request starts, so at most one request is
     * tracked.
     */
    var lastTouchDownTime = 0L; var lastTapTime = 0L; var contextId: String? = null; var pendingCleanup: (() -> Any?)? = null
    /**
     * Incoming host calls arrive on this channel, and outgoing events such as "environment" are
     * sent on it through sendToHost.
     */
    val hostChannel = MethodChannel(hostContext.binaryMessenger, "whiteboard/html_host")
    val htmlChannel = MethodChannel(hostContext.binaryMessenger, "whiteboard/html")
    /**
     * The .invalid top-level domain is reserved and never resolves, so this origin only names the
     * page URL, the NativeHTML listener's allowed origin and the material URL prefix.
     */
    val baseUrl = "https://whiteboard-html.invalid"

    init {
        // Registers this object as the handler, so every host call goes through onMethodCall.
        hostChannel.setMethodCallHandler(this)
        // Answers every call on the html channel with a null success and does nothing else.
        htmlChannel.setMethodCallHandler { _, r -> r.success(null) }
    }

    /**
     * Reads a whole bundled asset under assets/html as text. It throws if the asset is missing,
     * which is why callers wrap it in runCatching.
     */
    fun asset(name: String) = hostContext.applicationContext.assets.open(hostContext.flutterAssets.getAssetFilePathByName("assets/html/$name")).bufferedReader().use { it.readText() }

    /**
     * Safe to call repeatedly: each step checks for null or resets state. The present path calls
     * it before assigning a new instance.
     */
    fun teardown() {
        // Cancels any outstanding location request first, so its callbacks cannot reach a page
        // that is being destroyed.
        pendingCleanup?.invoke(); pendingCleanup = null
        // Disposes the bridge's map views and drops its slots, access and pending slots before the
        // bridge is released.
        pageBridge?.let { bridge -> bridge.mapViews.values.forEach { it.dispose() }; bridge.mapViews.clear(); bridge.slots = emptyList(); bridge.access = null; bridge.pendingSlots.clear() }
        pageBridge = null; session?.close(); session = null
        // Clears the flags, so later data requests fail their presented and interactive checks
        // until the page is set up again.
        presented = false; visible = false; interactive = false; lastTouchDownTime = 0
        (overlay?.parent as? ViewGroup)?.removeView(overlay); webView?.run { stopLoading(); removeAllViews(); destroy() }
        // Nulls the identity last, so calls carrying the old instance fail the instance checks.
        webView = null; overlay = null; hostView = null; instanceId = null; token = null; contextId = null
    }

    /**
     * The instance and token entries come first in the map, so payload keys with the same names
     * would replace them. No reply is requested.
     */
    fun sendToHost(method: String, payload: Map<String, Any?>) = hostChannel.invokeMethod(method, mapOf("instance" to instanceId, "token" to token) + payload, null)

    fun applyVisible(value: Boolean) {
        // Hiding, or any change while not interactive, resets lastTouchDownTime and cancels a
        // pending location request.
        val changingWindow = !value || !interactive
        // The reset runs before the overlay check, so it still happens when no page exists.
        if (changingWindow) { lastTouchDownTime = 0; pendingCleanup?.invoke(); pendingCleanup = null }
        // Without an overlay there is no page to update, so the method stops here.
        val activeHost = overlay ?: return
        pageBridge?.let { bridge ->
            bridge.interactive = interactive; bridge.active = value
            // Hiding disposes every map view. Showing re-applies the stored slots, which lets the
            // bridge rebuild them, for example after map access is granted.
            if (!value) { bridge.mapViews.values.forEach { it.dispose() }; bridge.mapViews.clear() } else bridge.updateSlots(bridge.slots)
        }
        // The iframe receives true only when the page is both visible and interactive. The
        // material script's injected listener reads this value to gate external links and pause
        // media.
        webView?.evaluateJavascript("document.querySelector('iframe')?.contentWindow.postMessage({type:'whiteboard:android-interactive',value:${value && interactive}},'*');", null)
        // Attaches the overlay to the Flutter WebView only once. A repeated show does nothing here
        // because parent is already set.
        if (value && activeHost.parent == null) hostView?.addView(activeHost)
        if (!value) (activeHost.parent as? ViewGroup)?.removeView(activeHost)
        // Pauses the page WebView while it is hidden and resumes it when it is shown.
        if (value) webView?.onResume() else webView?.onPause()
    }

    /**
     * Every reply is a boolean or null, and invalid input answers false rather than raising a
     * channel error.
     */
    override fun onMethodCall(call: MethodCall, result: ChannelResult) {
        // Arguments that are not a map, or that lack a string instance, are rejected before any
        // method is chosen.
        val args = call.arguments as? Map<*, *> ?: return result.success(false)
        val argumentInstance = args["instance"] as? String ?: return result.success(false)
        when (call.method) {
            "close" -> {
                // A null token closes the instance whatever its token is. The reply is true even
                // when nothing matched.
                if (argumentInstance == instanceId && (args["token"] == null || args["token"] == token)) teardown()
                result.success(true)
            }
            "visibility" -> {
                // "visibility" checks only the instance, not the token.
                if (argumentInstance != instanceId) return result.success(false)
                // The stored visible flag is ANDed in, so this call can hide a page but cannot
                // show one that "present" marked invisible.
                interactive = args["interactive"] == true; applyVisible(args["visible"] == true && visible); result.success(true)
            }
            "present" -> {
                // The identifier is narrowed to a Long to look up the Flutter WebView, and the
                // frame is parsed into a RectF in logical units.
                val argumentToken = args["token"] as? String; val view = (args["webViewIdentifier"] as? Number)?.toLong()?.let { WebViewLookup.findWebView(hostContext, it) }; val frame = FrameOps.toRectF(args["frame"])
                // Every rejection up to the rebuild returns before any state changes, so a bad
                // call leaves the current page untouched.
                if (argumentToken == null || view == null || frame == null || !PlatformUtils.isFeatureSupported("WEB_MESSAGE_LISTENER")) return result.success(false)
                if (args.containsKey("viewportBottom")) {
                    val viewportBottom = (args["viewportBottom"] as? Number)?.toFloat()
                    // A given viewportBottom must be a finite number from 0 to 100000; otherwise
                    // the whole call fails.
                    if (viewportBottom == null || !viewportBottom.isFinite() || viewportBottom !in 0f..100_000f) return result.success(false)
                    // Clips the frame bottom to the viewport but never above its top. With top 100
                    // and bottom 600, a viewportBottom of 400 gives bottom 400. A viewportBottom
                    // of 50 gives max(100, 50) = 100, an empty frame, which later makes visible
                    // false.
                    frame.bottom = min(frame.bottom, max(frame.top, viewportBottom))
                }
                // A new instance or token rebuilds the page
                if (argumentInstance != instanceId || argumentToken != token) {
                    // known is the fixed set of library names a page may request.
                    val source = args["source"] as? String; val libraries = (args["libraries"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(); val known = setOf("ui-v1", "charts-v1", "gsap-v1", "state-v1", "state-v2", "spatial-v1", "diagrams-v1", "calendar-v1", "workbench-v1", "comparison-v1", "anatomy-v1", "slider-v1")
                    // Limits are at most 256000 source characters, at most 10 libraries, no
                    // duplicates, and only known names.
                    if (source == null || source.length > 256_000 || libraries.size > 10 || libraries.distinct().size != libraries.size || !known.containsAll(libraries)) return result.success(false)
                    // A resource map that copyStringMap rejects with IllegalArgumentException
                    // fails the call.
                    val resourceSources = try { PlatformUtils.copyStringMap(args["resourceSources"], libraries) } catch (e: IllegalArgumentException) { return result.success(false) }
                    // Maps each library name to a String and concatenates them in the requested
                    // order. Any exception, including a failed String cast, makes runtime null.
                    val runtime = runCatching { ResultMapper<Any?, Any?>(6, resourceSources, this).let { mapper -> libraries.joinToString("") { mapper(it) as String } } }.getOrNull()
                    // The weather script comes from resourceSources when present, otherwise from
                    // the bundled asset. The other scripts always come from bundled assets.
                    val weather = runCatching { resourceSources?.get("weather-attribution") as String? ?: asset("weather-attribution.js") }.getOrNull(); val interaction = runCatching { asset("android-interaction-v1.js") }.getOrNull(); val material = runCatching { asset("android-material-v1.js") }.getOrNull(); val link = runCatching { asset("android-link-v1.js") }.getOrNull(); val connection = runCatching { asset("android-connection-v1.js") }.getOrNull(); val slots = runCatching { asset("android-map-slots-v1.js") }.getOrNull(); val inputOrigin = runCatching { asset("android-input-origin-v1.js") }.getOrNull()
                    // All assets are loaded before teardown, so a missing asset rejects the call
                    // and keeps the current page alive.
                    if (runtime == null || weather == null || interaction == null || material == null || link == null || connection == null || slots == null || inputOrigin == null) return result.success(false)
                    // teardown must run before the assignments because it nulls instanceId, token,
                    // hostView and contextId. contextId is captured once here and later compared
                    // against by the device request handlers.
                    teardown(); instanceId = argumentInstance; token = argumentToken; hostView = view; contextId = (AuthorizationHandler.instanceRef?.get() as AuthorizationHandler?)?.contextId
                    // Each page gets its own session. Its sessionId and contentOrigin feed the
                    // scripts and the CSP below, and teardown closes it.
                    val newSession = MaterialSession(view.context, hostChannel, argumentInstance, argumentToken); session = newSession
                    // The overlay starts with no holes until the layout step below assigns them.
                    val newOverlay = MapHostView(view.context); newOverlay.holes = emptyList(); val newWebView = WebView(view.context); webView = newWebView; overlay = newOverlay
                    pageBridge = PageBridge(newOverlay, { name -> asset(name) }, BridgeCallback(this, 0), BridgeCallback(this, 1))
                    // Settings and the cookie policy are applied before loadUrl below, so they
                    // take effect for the first load.
                    newOverlay.addView(newWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); newWebView.settings.apply { javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false; domStorageEnabled = false; setDatabaseEnabled(false); mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; mediaPlaybackRequiresUserGesture = true; setSupportMultipleWindows(false) }; CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, false)
                    // The input-origin script and its listener run in their own JavaScript world
                    if (PlatformUtils.isFeatureSupported("JS_INJECTION_IN_FRAME_AND_WORLD")) {
                        // The input-origin script runs in this named execution world.
                        val world = WebViewCompat.getExecutionWorld(newWebView, "whiteboard-input-origin")
                        // The listener object gets a fresh random UUID string on each build.
                        val inputListener = UUID.randomUUID().toString(); val listener = StateInputListener(inputListener, 17, this)
                        // NativeStateInput is exposed for every origin, but only in the named
                        // world.
                        WebViewCompat.addWebMessageListener(newWebView, "NativeStateInput", setOf("*"), world, listener)
                        // Inside the IIFE, a local addEventListener shadows the global one. It
                        // passes options only for 'input' events and false for every other type.
                        // pageStateInput forwards values to NativeStateInput as JSON strings.
                        val inputScript = "(()=>{const nativeAdd=globalThis.addEventListener.bind(globalThis);const addEventListener=(type,listener,options)=>nativeAdd(type,listener,type==='input'?options:false);window.webkit={messageHandlers:{pageStateInput:{postMessage:value=>NativeStateInput.postMessage(JSON.stringify(value))}}};$inputOrigin})();"
                        // Injected at document start in every frame matching "*", so it runs
                        // before page scripts.
                        WebViewCompat.addJavaScriptOnEvent(newWebView, inputScript, WebViewCompat.INJECTION_EVENT_DOCUMENT_START, setOf("*"), world)
                    }
                    // NativeHTML is limited to baseUrl, which is the outer page's origin. Messages
                    // from the iframe reach it only through the outer script's type-filtered
                    // relay.
                    WebViewCompat.addWebMessageListener(newWebView, "NativeHTML", setOf(baseUrl), DispatchHandler(6, this, newOverlay, newWebView))
                    // The client receives the page holder while it is still empty. It sees the
                    // HTML assigned below because the holder is shared by reference.
                    val page = Ref.ObjectRef<String>(); page.element = ""; val loaded = Ref.BooleanRef(); newWebView.webViewClient = Client(this, page, newSession, loaded, 0)
                    // The touch slop is scaled to pixels for this display, and the point holder
                    // starts empty.
                    val touch = ViewConfiguration.get(view.context).scaledTouchSlop.toFloat(); newWebView.setOnTouchListener(PageTouchListener(this, Ref.ObjectRef<android.graphics.PointF?>(), touch, newOverlay))
                    // sessionId is quoted with JSONObject.quote for materialHost but inserted raw
                    // into the wb-connect, wb-material and wb-page-action URLs. The material
                    // script's replacements are exact-text matches: if the asset lacks either
                    // substring, that replacement silently does nothing. External links are
                    // relayed only when the URL is at most 4096 characters and
                    // __wbContentInteractive is not false.
                    val externalLink = newSession.sessionId; val pageScript = "const materialHost=${JSONObject.quote(externalLink)};window.webkit={messageHandlers:{pageModal:{postMessage:value=>parent.postMessage({type:'whiteboard:android-page-modal',value},'*')},mapSlots:{postMessage:slots=>parent.postMessage({type:'whiteboard:android-map-slots',slots},'*')},pageDeviceConnect:{postMessage:v=>{location.href='wb-connect://$externalLink/'+encodeURIComponent(v.id)}},pageExternalLink:{postMessage:v=>{if(v.kind==='material')location.href='wb-material://$externalLink/'+encodeURIComponent(v.materialId)+'/open?name='+encodeURIComponent(v.name)+'&mime='+encodeURIComponent(v.mimeType)+(v.startMs===undefined?'':'&startMs='+encodeURIComponent(v.startMs)+'&playing='+encodeURIComponent(v.playing));else if(v.kind==='page-action')location.href='wb-page-action://$externalLink/'+encodeURIComponent(v.action)+'?value='+encodeURIComponent(v.value)+(v.reference===undefined?'':'&reference='+encodeURIComponent(v.reference));else if(v.kind==='media-playback')parent.postMessage({type:'whiteboard:android-media-playback'},'*');else if(typeof v.url==='string'&&v.url.length<=4096&&globalThis.__wbContentInteractive!==false)parent.postMessage({type:'whiteboard:android-external-link',url:v.url},'*');}}}};"; val materialScript = material.replace("'wb-material://'", "'$baseUrl/material/'").replace("const pause=()=>{for(const node of media)node.pause()};","const pause=()=>{for(const node of media)node.pause()};addEventListener('message',e=>{if(e.source===parent&&e.data?.type==='whiteboard:android-interactive'){globalThis.__wbContentInteractive=e.data.value;if(!e.data.value)pause()}});")
                    // Page content goes HTML-escaped into the sandboxed iframe's srcdoc
                    val content = (runtime + source + "<script>" + pageScript + link + materialScript + connection + slots + weather.replace("</script", "<\\/script", ignoreCase = true) + "</script>").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
                    // The session origin is the only source the CSP allows for images besides data
                    // URLs, and the only source it allows for media.
                    val origin = newSession.contentOrigin
                    // Served by the client for the page URL loaded below
                    page.element = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n              <meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: $origin; font-src data:; connect-src 'none'; frame-src 'self' about:; worker-src 'none'; media-src $origin; object-src 'none'; form-action 'none'; base-uri 'none'\">\n              <style>html,body{margin:0;width:100%;height:100%;overflow:hidden}iframe{display:block;border:0;width:100%;height:100%}</style>\n              <script>addEventListener('message',e=>{if(e.source===document.querySelector('iframe')?.contentWindow&&e.data?.type==='whiteboard:android-map-slots')NativeHTML.postMessage(JSON.stringify({handler:'mapSlots',value:{slots:e.data.slots}}));});window.webkit={messageHandlers:Object.fromEntries(['pageInteraction','pageCapacity','pageRecovery','pageSchedule'].map(handler=>[handler,{postMessage:value=>NativeHTML.postMessage(JSON.stringify({handler,value}))}]))};addEventListener('message',e=>{if(e.source!==document.querySelector('iframe')?.contentWindow)return;if(e.data?.type==='whiteboard:android-external-link'&&typeof e.data.url==='string'&&e.data.url.length<=4096)NativeHTML.postMessage(JSON.stringify({handler:'externalLink',value:{url:e.data.url}}));if(e.data?.type==='whiteboard:android-media-playback')NativeHTML.postMessage(JSON.stringify({handler:'mediaPlayback',value:{}}));if(e.data?.type==='whiteboard:android-page-modal'&&typeof e.data.value?.open==='boolean'){const {open,rgba}=e.data.value;if(!open||Array.isArray(rgba)&&rgba.length===4&&rgba.every(Number.isFinite))NativeHTML.postMessage(JSON.stringify({handler:'pageModal',value:open?{open,rgba}:{open}}));}});" +
                        interaction + "</script></head><body><iframe title=\"HTML page\" sandbox=\"allow-scripts\" referrerpolicy=\"no-referrer\" srcdoc=\"" + content + "\"></iframe></body></html>"
                    // Loaded only after page.element is set, so the client serves the complete
                    // HTML.
                    newWebView.loadUrl("$baseUrl/page")
                }
                // overlay is non-null here: a non-null instance only exists after a build, and
                // teardown nulls instanceId together with overlay.
                val host = overlay!!; val scale = view.resources.displayMetrics.density
                // Frame values are logical units scaled by density. At density 2.5, a frame at
                // (10, 20) sized 100×40 becomes 250×100 pixels placed at (25, 50).
                host.layoutParams = AbsoluteLayout.LayoutParams((frame.width() * scale).toInt(), (frame.height() * scale).toInt(), (frame.left * scale).toInt(), (frame.top * scale).toInt())
                // Keeps at most 64 holes and converts them to overlay-local pixels. With
                // frame.left 10, hole.left 30 and scale 2, the result is 40. An empty frame forces
                // visible to false.
                host.holes = (args["holes"] as? List<*>)?.take(64)?.mapNotNull(FrameOps::toRectF)?.map { hole -> RectF((hole.left - frame.left) * scale, (hole.top - frame.top) * scale, (hole.right - frame.left) * scale, (hole.bottom - frame.top) * scale) } ?: emptyList(); host.invalidate(); visible = args["visible"] == true && !frame.isEmpty; interactive = args["interactive"] == true; applyVisible(visible); result.success(true)
            }
            else -> {
                // Every other method requires the current instance, an exactly equal token and a
                // live page WebView.
                if (argumentInstance != instanceId || args["token"] != token || webView == null) return result.success(false)
                when (call.method) {
                    "map-access" -> {
                        val access = args["access"] as? Map<*, *>; val bridge = pageBridge; var granted = false
                        if (access != null && bridge != null) {
                            // jsKey must be 1 to 200 characters.
                            val jsKey = (access["jsKey"] as? String)?.takeIf { it.isNotEmpty() && it.length <= 200 }; val serviceHost = access["serviceHost"] as? String
                            val uri = if (jsKey != null && serviceHost != null) runCatching { URI(serviceHost) }.getOrNull() else null
                            // The service host must be https, or http only for localhost or
                            // 127.0.0.1. It must have a host, no user info, query or fragment, and
                            // its whole path must match the fixed pattern. expiresAt must be
                            // finite and later than the current epoch milliseconds.
                            val mapAccess = if (jsKey != null && serviceHost != null && uri != null && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.host != null && (uri.scheme == "https" || uri.scheme == "http" && uri.host in setOf("localhost", "127.0.0.1")) && Pattern.compile("/_AMapService/v1/geo-map/[0-9]{13}\\.[a-f0-9]{32}(?:\\.[a-zA-Z0-9_-]{39,1200})?\\.[a-zA-Z0-9_-]{43}").matcher(uri.path).matches())
                                (access["expiresAt"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > System.currentTimeMillis() }?.let { MapAccess(jsKey, serviceHost, it) } else null
                            // A rejected grant leaves any earlier access in place. A grant
                            // re-applies the slots so maps can be created with the new access.
                            if (mapAccess != null) { bridge.access = mapAccess; bridge.updateSlots(bridge.slots); granted = true }
                        }
                        result.success(granted)
                    }
                    "data" -> {
                        // The size limit is 8,388,608 bytes after encoding, not characters.
                        val payload = args["payload"] as? String; if (payload == null || payload.toByteArray().size > 8_388_608) return result.success(false)
                        val data = runCatching { JSONObject(payload) }.getOrNull() ?: return result.success(false); val kind = data.optString("type")
                        // This branch is tested before the supportedSources branch, so these two
                        // source literals never reach it.
                        if (kind == "whiteboard:device-connect" && data.optString("source") in setOf("googlesuper", "outlook")) {
                            val requestId = data.optString("requestId")
                            // The request must come while the page is presented, interactive and
                            // attached, with a requestId of 1 to 80 characters.
                            if (!presented || !interactive || overlay?.isAttachedToWindow != true || requestId.isEmpty() || requestId.length > 80) return result.success(false)
                            // Both non-null assertions hold here: the check above required a live
                            // webView, and token is set whenever instanceId is.
                            val eventContext = contextId; val source = data.optString("source"); val handler = DeviceConnectHandler(this, webView!!, argumentInstance, token!!, eventContext, requestId, 0)
                            val authorization = AuthorizationHandler.instanceRef?.get() as AuthorizationHandler?
                            if (eventContext != null && authorization != null && authorization.contextId == eventContext && authorization.resumed && source in setOf("googlesuper", "outlook") && authorization.pendingResult == null) authorization.channel.invokeMethod("openConnections", mapOf("contextId" to eventContext, "source" to source), ConnectivityResult(authorization, eventContext, handler, 0)) else SessionUtil.cancel(handler)
                            result.success(true); return
                        }
                        // Unlike the previous branch, this one also requires the stored context to
                        // equal MediaHelper's current context.
                        if (kind == "whiteboard:device-connect" && data.optString("source") in DeviceDataPlugin.supportedSources) {
                            val requestId = data.optString("requestId"); val eventContext = contextId
                            if (!presented || !interactive || overlay?.isAttachedToWindow != true || requestId.isEmpty() || requestId.length > 80 || eventContext != MediaHelper.currentContextId()) return result.success(false)
                            val source = data.optString("source"); val firstUse = data.optBoolean("firstUse", false); val healthType = (data.opt("healthType") as? String)?.takeIf { it.isNotEmpty() }
                            val handler = DeviceConnectHandler(this, webView!!, argumentInstance, token!!, eventContext, requestId, 1); val plugin = DeviceDataPlugin.instanceRef?.get()
                            // When the plugin cannot serve the request, the handler is answered
                            // with connected false and status "cancelled". The call still returns
                            // true.
                            if (plugin != null && plugin.accountRequested && eventContext != null && eventContext == MediaHelper.currentContextId() && source in DeviceDataPlugin.supportedSources) plugin.channel.invokeMethod("openConnections", mapOf("source" to source, "firstUse" to firstUse, "healthType" to healthType, "contextId" to eventContext), ConnectivityResult(handler, eventContext, plugin, 1)) else handler.invoke(mapOf("connected" to false, "status" to "cancelled"))
                            result.success(true); return
                        }
                        // Location requests share the same presented, interactive, attached and
                        // context checks as device connects.
                        if (kind == "whiteboard:device-context-request") {
                            val requestId = data.optString("requestId"); val eventContext = contextId
                            if (!presented || !interactive || overlay?.isAttachedToWindow != true || requestId.isEmpty() || requestId.length > 80 || eventContext != MediaHelper.currentContextId()) return result.success(false)
                            // Cancels the previous location request before starting a new one.
                            val targetWebView = webView; val targetToken = token; pendingCleanup?.invoke()
                            // answered is shared with the handler, so a synchronous reply can be
                            // detected after setup.
                            val answered = Ref.BooleanRef(); val requestHandler = ContextRequestHandler(answered, this, targetWebView!!, targetToken!!, argumentInstance, eventContext, requestId); val fallback = DefaultValueFactory(6)
                            val plugin = DeviceDataPlugin.instanceRef?.get()
                            val cleanup: () -> Any?
                            if (plugin != null && plugin.accountRequested && eventContext != null && eventContext == MediaHelper.currentContextId()) {
                                // Location request with a 20 s timeout; the returned action cancels it
                                val pending = Ref.BooleanRef(); pending.element = true; val callbackRef = Ref.ObjectRef<MethodChannel.Result?>(); val resultRef = Ref.ObjectRef<Map<String, Any?>?>(); val taskRef = Ref.ObjectRef<Runnable?>()
                                val task = LocationRequestTask(fallback, eventContext, pending, taskRef, resultRef, callbackRef, plugin, requestHandler); taskRef.element = task
                                // The timeout task is posted on the plugin's main handler. taskRef
                                // lets the response and callback objects reach the task.
                                plugin.mainHandler.postDelayed(task, 20000L)
                                val operation = mapOf("operation" to "position")
                                val response = LocationResponseHandler(fallback, eventContext, pending, resultRef, taskRef, callbackRef, plugin, requestHandler)
                                val callback = LocationCallback(pending, plugin, eventContext, resultRef, response, taskRef, requestHandler, fallback); callbackRef.element = callback
                                plugin.readSource(mapOf("source" to "location") + operation, callback, false)
                                // The stored cleanup shares pending, taskRef and callbackRef with
                                // the request objects.
                                cleanup = SensorUnregisterAction(pending, plugin, taskRef, callbackRef)
                            } else { requestHandler.invoke(fallback.invoke() as Map<String, Any?>, null); cleanup = DefaultValueFactory(7) }
                            // Cleanup is kept only if no answer has arrived yet. The fallback path
                            // answers synchronously, so nothing is stored for it.
                            if (!answered.element) pendingCleanup = cleanup
                            result.success(true); return
                        }
                        // Kinds in AppleDeviceRequests.types reach this branch only if no earlier
                        // branch returned.
                        if (kind in AppleDeviceRequests.types) {
                            val requestId = data.optString("requestId")
                            // A device-connect kind gets a reply carrying appleDeviceConnection
                            // and connected false. Other kinds get appleDevice true, and every
                            // reply has status "unavailable".
                            val response = if (kind !in AppleDeviceRequests.types || requestId.isEmpty() || requestId.length > 80) null else if (kind == "whiteboard:device-connect") mapOf("requestId" to requestId, "appleDeviceConnection" to true, "connected" to false, "status" to "unavailable")
                            else mapOf("requestId" to requestId, "appleDevice" to true, "status" to "unavailable")
                            // The reply goes to the host as an "environment" event rather than to
                            // the page.
                            response ?: return result.success(false); sendToHost("environment", mapOf("value" to response)); result.success(true); return
                        }
                        // Only the put depends on state-restore; every other kind is also posted
                        // into the iframe. The JSON text is inserted directly as a JavaScript
                        // object literal.
                        if (kind == "whiteboard:state-restore") data.put("scheduleRequests", true); webView?.evaluateJavascript("document.querySelector('iframe')?.contentWindow.postMessage($data, '*');", null); result.success(true)
                    }
                    "snapshot" -> { val target = webView; if (presented && target != null && target.width != 0 && visible) { val bitmap = Bitmap.createBitmap(target.width, target.height, Bitmap.Config.ARGB_8888); overlay!!.draw(Canvas(bitmap)); val stream = ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); bitmap.recycle(); val host = overlay!!; val density = host.resources.displayMetrics.density; result.success(mapOf("png" to stream.toByteArray(), "frame" to mapOf("x" to host.x / density, "y" to host.y / density, "width" to host.width / density, "height" to host.height / density))) } else result.success(null) }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
