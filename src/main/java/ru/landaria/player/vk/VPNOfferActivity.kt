/*
 * Shows a web page in a WebView that stays hidden behind a progress bar until the page finishes
 * loading. onCreate sets zoom, viewport and layout options, then attaches a client that swaps the
 * progress bar for the WebView once loading ends, and only then starts the load.
 */
package ru.landaria.player.vk

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import ru.landaria.player.Activities.BaseActivity
import ru.landaria.player.R

class VPNOfferActivity : BaseActivity() {

    class OfferWebViewClient(private val activity: VPNOfferActivity,
                             private val webView: WebView) : WebViewClient() {

        /**
         * This can run once per finished page, for example after redirects, and repeating it just
         * sets the same visibilities again.
         */
        override fun onPageFinished(view: WebView, url: String) {
            activity.findViewById<View>(R.id.progressBar).visibility = View.GONE
            webView.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_offer)
        val webView = findViewById<WebView>(R.id.webView)
        // The argument is a percentage, so the page starts at 80 percent scale.
        webView.setInitialScale(80)
        val settings = webView.settings
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        settings.setJavaScriptEnabled(true)
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        // The client is attached before loadUrl so that the first page's finish callback reaches
        // it.
        webView.webViewClient = OfferWebViewClient(this, webView)
        webView.loadUrl("http://vpn-offer.example/land/vpn_ua")
    }
}
