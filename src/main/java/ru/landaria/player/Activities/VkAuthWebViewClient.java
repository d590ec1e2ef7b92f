package ru.landaria.player.Activities;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands every page the sign-in WebView opens to VkAuthBrowserActivity, which finishes on the
 * blank.html address carrying the token; that address itself is not loaded.
 */
class VkAuthWebViewClient extends WebViewClient {
    private final VkAuthBrowserActivity activity;

    VkAuthWebViewClient(VkAuthBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.handleRedirect(url);
        return url.startsWith("https://oauth.vk.com/blank.html");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.handleRedirect(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.attacher.setRefreshing(false);
    }
}
