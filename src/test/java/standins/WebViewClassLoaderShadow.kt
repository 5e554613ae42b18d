package standins

import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The system WebView's class loader, where androidx.webkit finds the provider (WebViewProviderStandIn
 * in stubs/): Robolectric's WebView has none. robolectric.properties names it, so the start and every
 * test have it.
 */
@Implements(WebView::class)
class WebViewClassLoaderShadow : ShadowWebView() {
    companion object {
        @JvmStatic @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
    }
}
