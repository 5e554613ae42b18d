package app.whiteboard

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.ApiFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The system WebView of a device with message listeners: Robolectric's WebView has none. */
@Implements(value = ApiFeature::class, isInAndroidSdk = false)
class ShadowApiFeature {
    @RealObject lateinit var feature: ApiFeature

    @Implementation
    fun isSupportedByWebView(): Boolean = feature.publicFeatureName == WebViewFeature.WEB_MESSAGE_LISTENER
}

/** Keeps the listeners that the code adds, so that a test can post the page's messages. */
@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class ShadowWebViewCompat {
    companion object {
        val listeners = HashMap<Pair<WebView, String>, Pair<Set<String>, WebViewCompat.WebMessageListener>>()

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[view to name] = origins to listener
        }

        @JvmStatic @Implementation
        fun removeWebMessageListener(view: WebView, name: String) {
            listeners.remove(view to name)
        }
    }
}
