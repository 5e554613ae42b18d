package standins

import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * The system WebView's class loader, where androidx.webkit finds the provider (WebViewProviderStandIn
 * in stubs/): Robolectric's WebView has none. It also hands the provider the URLs a WebView loads
 * (Robolectric's WebView only records them) and its frame. robolectric.properties names it, so the
 * start and every test have it.
 */
@Implements(WebView::class)
class WebViewClassLoaderShadow : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        super.loadUrl(url, headers)
        WebViewProviderStandIn.load(view, url, headers)
    }

    /** The provider places the WebView where its parent lays it out (Robolectric's keeps it 0 by 0). */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = view.PrivateAccess().super_setFrame(left, top, right, bottom)

    companion object {
        @JvmStatic @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
    }
}
