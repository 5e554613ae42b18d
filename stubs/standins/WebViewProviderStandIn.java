/*
 * Stand-in for the system WebView's provider (the device's WebView package), which Robolectric's
 * WebView lacks. androidx.webkit reaches a provider through its boundary: it loads
 * org.chromium.support_lib_glue.SupportLibReflectionUtil from the WebView class loader and talks to
 * the InvocationHandler it returns. This provider reports the features the code checks as
 * supported and keeps, for each WebView, what the code hands it: message listeners with their origin
 * rules (and world), document-start scripts and scripts for frames and worlds. It loads a URL
 * through the WebView's client, as a provider does (WebViewClassLoaderShadow in the tests hands it
 * WebView.loadUrl). The page's JavaScript does not run; a run acts as the page through post,
 * request, navigate, document and scripts below. Each new device (DevicePartsApplication) starts
 * with no WebViews.
 */
package standins;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class WebViewProviderStandIn {
    private static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1", "JS_INJECTION_IN_FRAME_AND_WORLD"};
    private static final Map<WebView, Page> pages = new LinkedHashMap<>();
    private static long added;

    private record Listener(List<String> origins, String world, InvocationHandler handler, long order) {}

    private record Script(String source, List<String> origins, String world) {}

    /** A GET that the page (or the provider, for the main document) makes. */
    private record Request(Uri getUrl, boolean isForMainFrame, boolean hasGesture, Map<String, String> getRequestHeaders) implements WebResourceRequest {
        public boolean isRedirect() { return false; }
        public String getMethod() { return "GET"; }
    }

    /** What the provider keeps for one WebView. */
    private static final class Page {
        final Map<String, Listener> listeners = new LinkedHashMap<>();
        final List<Script> scripts = new ArrayList<>();
        final List<String> worlds = new ArrayList<>();
        String url;
        String document;
        long loaded;

        InvocationHandler add(Script script) {
            scripts.add(script);
            return (proxy, method, args) -> switch (method.getName()) {
                case "remove" -> scripts.remove(script);
                default -> throw new UnsupportedOperationException(method.getName());
            };
        }
    }

    private WebViewProviderStandIn() {}

    /** A new device: no WebView has been handed anything yet. */
    public static synchronized void install() {
        pages.clear();
    }

    /** The provider factory that SupportLibReflectionUtil hands to androidx.webkit. */
    public static InvocationHandler factory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> FEATURES.clone();
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static synchronized Page page(WebView view) {
        return pages.computeIfAbsent(view, v -> new Page());
    }

    private static InvocationHandler provider(WebView view) {
        Page page = page(view);
        return (proxy, method, args) -> switch (method.getName() + "/" + (args == null ? 0 : args.length)) {
            case "addWebMessageListener/3", "addWebMessageListener/4" -> page.listeners.put((String) args[0],
                new Listener(Arrays.asList((String[]) args[1]), args.length == 4 ? (String) args[3] : null, (InvocationHandler) args[2], ++added));
            case "removeWebMessageListener/1", "removeWebMessageListener/2" -> page.listeners.remove((String) args[0]);
            case "addDocumentStartJavaScript/2" -> page.add(new Script((String) args[0], Arrays.asList((String[]) args[1]), null));
            case "addJavaScriptOnEvent/4" -> page.add(new Script((String) args[0], Arrays.asList((String[]) args[1]), (String) args[3]));
            case "getJavaScriptWorld/1" -> {
                if (!page.worlds.contains((String) args[0])) page.worlds.add((String) args[0]);
                yield page.worlds.indexOf((String) args[0]);
            }
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /**
     * Acts as the main frame at origin of the page of the WebView that added the listener named name
     * last: posts data to that listener, as the page's script would. Answers false when no WebView
     * has such a listener or its origin rules refuse the origin.
     */
    public static boolean post(String name, String origin, String data) {
        WebView view = null;
        Listener listener = null;
        synchronized (WebViewProviderStandIn.class) {
            for (Map.Entry<WebView, Page> entry : pages.entrySet()) {
                Listener candidate = entry.getValue().listeners.get(name);
                if (candidate != null && (listener == null || candidate.order() > listener.order())) {
                    view = entry.getKey();
                    listener = candidate;
                }
            }
        }
        if (listener == null || !(listener.origins().contains("*") || listener.origins().contains(origin))) return false;
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = (proxy, method, args) -> switch (method.getName()) {
            case "getOrCreatePeer" -> ((Callable<?>) args[0]).call();
            default -> throw new UnsupportedOperationException(method.getName());
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler())
            .onPostMessage(view, message, Uri.parse(origin), true, reply);
        return true;
    }

    /**
     * Loads url in view as a provider does, on the main thread once the caller is done: tells the
     * view's client that the page started, asks its shouldInterceptRequest for the main document
     * (one it leaves unanswered would come from the network, which this device lacks), keeps the
     * document and tells the client that the page finished.
     */
    public static void load(WebView view, String url, Map<String, String> headers) {
        new Handler(Looper.getMainLooper()).post(() -> {
            view.getWebViewClient().onPageStarted(view, url, null);
            WebResourceResponse answer = view.getWebViewClient().shouldInterceptRequest(view,
                new Request(Uri.parse(url), true, false, headers == null ? Map.of() : headers));
            String document = null;
            try {
                if (answer != null && answer.getData() != null)
                    document = new String(answer.getData().readAllBytes(), Charset.forName(answer.getEncoding() == null ? "UTF-8" : answer.getEncoding()));
            } catch (IOException e) {
                // An unreadable document is kept as none.
            }
            synchronized (WebViewProviderStandIn.class) {
                Page page = page(view);
                page.url = url;
                page.document = document;
                page.loaded = ++added;
            }
            view.getWebViewClient().onPageFinished(view, url);
        });
    }

    /** The WebView whose page at origin (scheme://authority) was loaded last, or null. */
    public static synchronized WebView loaded(String origin) {
        Map.Entry<WebView, Page> last = null;
        for (Map.Entry<WebView, Page> entry : pages.entrySet()) {
            Uri url = entry.getValue().url == null ? null : Uri.parse(entry.getValue().url);
            if (url != null && origin.equals(url.getScheme() + "://" + url.getAuthority()) && (last == null || entry.getValue().loaded > last.getValue().loaded)) last = entry;
        }
        return last == null ? null : last.getKey();
    }

    /**
     * Acts as the page loaded last at origin asking for url (a GET with these headers, none when
     * null): answers its WebView's client's answer (null: the provider would fetch it itself, or no
     * page is loaded at origin). It asks on the caller's thread; a provider asks off the main thread.
     */
    public static WebResourceResponse request(String origin, String url, Map<String, String> headers) {
        WebView view = loaded(origin);
        return view == null ? null : view.getWebViewClient().shouldInterceptRequest(view,
            new Request(Uri.parse(url), false, false, headers == null ? Map.of() : headers));
    }

    /**
     * Acts as a frame of the page loaded last at origin that navigates to url on the user's tap:
     * answers whether the WebView's client takes the navigation over (false also when no page is
     * loaded at origin). The frame loads nothing further.
     */
    public static boolean navigate(String origin, String url) {
        WebView view = loaded(origin);
        return view != null && view.getWebViewClient().shouldOverrideUrlLoading(view, new Request(Uri.parse(url), false, true, Map.of()));
    }

    /** The main document of the page loaded last at origin as its client served it, or null. */
    public static synchronized String document(String origin) {
        WebView view = loaded(origin);
        return view == null ? null : pages.get(view).document;
    }

    /** The scripts the code added to the WebView (document-start and for frames and worlds), in order. */
    public static synchronized List<String> scripts(WebView view) {
        List<String> sources = new ArrayList<>();
        for (Script script : page(view).scripts) sources.add(script.source());
        return sources;
    }
}
