/*
 * Stand-in for the system WebView's entry point for androidx.webkit: the class androidx.webkit loads
 * from the WebView class loader to reach the provider. It hands over standins.WebViewProviderStandIn.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

import standins.WebViewProviderStandIn;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return WebViewProviderStandIn.factory();
    }
}
