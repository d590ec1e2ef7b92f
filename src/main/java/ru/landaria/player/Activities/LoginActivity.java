/*
 * Runs an OAuth sign-in page in a WebView and returns the resulting token to the caller. The page
 * to load is the URL in the "valid_error" extra if present, otherwise VkAuth.getAuthUrl(). Every
 * navigation goes through AuthWebViewClient to handleRedirect, which watches for the blank
 * redirect page and turns it into an activity result. Pulling down reloads the page, and each
 * finished load clears the refresh indicator.
 */
package ru.landaria.player.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ru.landaria.player.Apis.VkAuth;
import ru.landaria.player.R;
import ru.landaria.player.utils.ToastUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.AbcDefaultHeaderTransformer;

public class LoginActivity extends BaseActivity implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    private WebView webView;

    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When setContentViewSafely reports failure, the rest of setup is skipped because none of
        // the views below would exist.
        if (!setContentViewSafely(R.layout.login)) return;
        setupToolbar();
        setupActionBar(getString(R.string.authorization), R.attr.menu_ic_vkontakte, false);
        webView = (WebView) findViewById(R.id.vkontakteview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient(this));
        String url;
        // The "valid_error" extra carries a full URL that replaces the default authorization URL.
        if (getIntent().hasExtra("valid_error"))
            url = getIntent().getStringExtra("valid_error");
        else {
            url = VkAuth.getAuthUrl();
        }
        webView.loadUrl(url);

        AbcDefaultHeaderTransformer header = new AbcDefaultHeaderTransformer();
        // The attacher uses the default header layout inside ptr_container; the
        // PullToRefreshLayout is then bound to it, and every child is made pullable so a pull
        // anywhere triggers onRefreshStarted.
        pullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(this,
                new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(header).headerLayout(R.layout.default_header).build(),
                (FrameLayout) findViewById(R.id.ptr_container));
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefreshAttacher.setOnRefreshListener(this);
        pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
        pullToRefreshLayout.allChildrenArePullable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation reports RESULT_CANCELED so the caller knows no token was obtained.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // The indicator started by the pull is turned off again in
        // AuthWebViewClient.onPageFinished.
        webView.reload();

    }

    /**
     * Acts only on URLs starting with the blank redirect page. Without "error=", tokens[0] becomes
     * the "token" extra and tokens[1] is parsed as a long "user_id", and the result is RESULT_OK.
     * With "error=", it finishes without setting a result, so the caller receives the default
     * RESULT_CANCELED. If parsing throws, the exception is swallowed before setResult and finish,
     * so the activity stays open.
     */
    private void handleRedirect(String url) {
        try {
            if (url != null && url.startsWith("https://oauth.vk.com/blank.html")) {
                if (!url.contains("error=")) {
                    String[] tokens = VkAuth.parseAuthResult(url);
                    Intent intent = new Intent();
                    intent.putExtra("token", tokens[0]);
                    intent.putExtra("user_id", Long.parseLong(tokens[1]));
                    setResult(RESULT_OK, intent);
                    ToastUtils.showShortRes(R.string.auth_success);
                }
                finish();
            }
        } catch (Exception e) {
            // a malformed redirect is ignored
        }
    }

    /**
     * Static nested class that holds its activity explicitly instead of through an implicit outer
     * reference.
     */
    private static class AuthWebViewClient extends WebViewClient {

        private final LoginActivity activity;


        AuthWebViewClient(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            activity.handleRedirect(url);
            // Returning false lets the WebView load every URL itself; handleRedirect only inspects
            // the URL and may finish the activity.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops the refresh spinner after any page load, including loads started by a pull.
            if (activity.pullToRefreshAttacher != null)
                activity.pullToRefreshAttacher.setRefreshing(false);
        }
    }
}
