/*
 * Shows the page from the "url" extra in a WebView with JavaScript, zoom controls and cache-first
 * loading. Every link followed is kept inside the same WebView. A back-press interstitial is
 * loaded in onCreate, and Back closes the activity only through that ad's closed or failed
 * callback. MyWebViewClient shows the progress bar from creation and at each page start, and hides
 * it when a page finishes.
 */
package com.belrivan.notes.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.belrivan.notes.R
import com.belrivan.notes.utils.AdsManager
import com.belrivan.notes.utils.gone
import com.belrivan.notes.utils.visible
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        AdsManager.loadBackInterstitial()
        webView.settings.javaScriptEnabled = true
        webView.requestFocus()
        webView.webViewClient = MyWebViewClient(progressBar)
        webView.settings.builtInZoomControls = true
        // Uses a cached copy even if it is stale, and goes to the network only when nothing is
        // cached.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.databaseEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.loadUrl(intent.getStringExtra("url"))
    }

    // super is not called, so Back alone never closes the page. finish runs only from the onClosed
    // or onFailed callbacks below.
    override fun onBackPressed() {
        AdsManager.showBackInterstitial()
        AdsManager.setBackListener(object : AdsManager.OnAdShown {
            override fun onClosed() {
                finish()
            }

            override fun onFailed() {
                finish()
            }

            override fun onLoaded() {
            }
        })
    }

    // The init block shows the progress bar as soon as the client is attached, so the first load
    // shows progress before onPageStarted fires.
    inner class MyWebViewClient(private val progressBar: ProgressBar) : WebViewClient() {

        init {
            progressBar.visible()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visible()
        }

        /**
         * Loading the url here and returning true keeps navigation inside this WebView instead of
         * handing it to another app. This String overload serves older API levels, and the request
         * overload below serves Lollipop and later.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            view.loadUrl(request.url.toString())
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Hides the bar after each finished page; the next onPageStarted shows it again.
            progressBar.gone()
        }
    }
}
