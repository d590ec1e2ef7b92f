/*
 * Runs a VK OAuth login in a WebView and hands the resulting token back to the caller. onCreate
 * sets up the toolbar, a JavaScript-enabled WebView using VkAuthWebViewClient, and pull-to-refresh
 * that reloads the page, then loads the start URL. The start URL is the "valid_error" extra when
 * present and VkAuthHelper's auth URL otherwise; onNewIntent repeats this for a new intent.
 * handleRedirect parses the token from the blank-page redirect and finishes with RESULT_OK and a
 * TokenNative extra.
 */
package ru.landaria.player.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Apis.VkAuthHelper;
import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.AbcDefaultHeaderTransformer;

public class VkAuthBrowserActivity extends ThemedActivity implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    private WebView webView;
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher attacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout cannot be set, nothing is wired and no page loads.
        if (setContentViewSafely(R.layout.vk_browser_auth)) {
            setupToolbar();
            setupActionBar(getString(R.string.authorization), R.attr.menu_ic_vkontakte, false);

            webView = (WebView) findViewById(R.id.vkontakteview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new VkAuthWebViewClient(this));

            AbcDefaultHeaderTransformer transformer = new AbcDefaultHeaderTransformer();

            transformer.setActionBarInfo(AbsMainActivity.createToolbarInfo(toolbar));

            attacher = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(this,
                    new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(transformer).headerLayout(R.layout.default_header).build(),
                    (FrameLayout) findViewById(R.id.ptr_container)
            );

            PullToRefreshLayout ptrLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefresh);

            attacher.setOnRefreshListener(this);
            ptrLayout.setPullToRefreshAttacher(attacher);
            ptrLayout.allChildrenArePullable();
            loadAuthUrl();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes loadAuthUrl read the new intent's extras.
        setIntent(intent);
        loadAuthUrl();
    }

    private void loadAuthUrl() {
        Intent intent = getIntent();
        String url = intent.hasExtra("valid_error") ? intent.getStringExtra("valid_error") : VkAuthHelper.getAuthUrl();
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pulling down reloads whatever page the WebView currently shows.
     */
    @Override
    public void onRefreshStarted(View view) {
        webView.reload();
    }

    /**
     * Acts only on blank.html redirects without "error=" that carry a non-empty access_token; any
     * other URL leaves the activity open. A missing user_id becomes 0, secret may be null, and any
     * exception, such as a non-numeric user_id, is swallowed without finishing.
     */
    void handleRedirect(String url) {
        try {
            if (url != null && url.startsWith("https://oauth.vk.com/blank.html")) {
                if (!url.contains("error=")) {
                    Map<String, String> params = VkAuthHelper.parseAuthFragment(url);
                    // Logs only the parameter names, not their values.
                    AppLog.logInfo("vkauth: redirect url params = " + params.keySet());
                    String accessToken = params.get("access_token");
                    if (!TextUtils.isEmpty(accessToken)) {
                        Intent data = new Intent();
                        String userId = params.get("user_id");
                        long userIdLong = userId != null ? Long.parseLong(userId) : 0;
                        data.putExtra("ru.landaria.player.Activities.extra.token", new TokenNative(accessToken, userIdLong, params.get("secret")));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
