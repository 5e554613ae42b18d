/*
 * Hosts a WebView built in code, titled from the device's primary locale. The activity owns the
 * view and releases it in onDestroy, stopping any load and destroying it before super.
 */
package com.nordato.whiteboard_app.device

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

// Shows the privacy policy in a WebView; closes at once while no policy URL is set.
class HealthPrivacyActivity : Activity() {
    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = ""
        if (url.isEmpty()) {
            finish()
            return
        }
        // Only the language code is checked, so every "zh" locale, whatever its region, gets the
        // Chinese title.
        val zh = resources.configuration.locales[0].language == "zh"
        title = if (zh) "隐私政策" else "Privacy policy"
        val wv = WebView(this)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.webViewClient = WebViewClient()
        setContentView(wv)
        wv.loadUrl(url)
        webView = wv
    }

    override fun onDestroy() {
        // webView stays null when onCreate finished early, so these calls then do nothing.
        webView?.stopLoading()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
