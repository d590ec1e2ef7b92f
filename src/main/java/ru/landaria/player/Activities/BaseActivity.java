package ru.landaria.player.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

/**
 * Themed activity for the screens outside the player: a subclass gives its layout in getLayoutId
 * and builds its views in onCreateActivity.
 */
public class BaseActivity extends ThemedActivity {
    /** Room left above the content for the status bar when the theme draws under it. */
    protected int topPadding;
    protected final ProgressIndicator progressIndicator = new ProgressIndicator(this);
    protected final LoginHelper loginHelper = new LoginHelper(this);

    /** Gives a plain activity the app's current theme; call before super.onCreate. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(App.getInstance().getThemeId());
    }

    public static void onPreCreate(Activity activity) {
        applyTheme(activity);
    }

    public static void adjustPadding(View view, int top) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + top,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    public int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ResourceUtils.getBoolean2(R.attr.status_bar_transparent, this))
            topPadding = AbsMainActivity.getStatusBarHeight(getResources());
        if (getLayoutId() != 0 && setContentViewSafely(getLayoutId()))
            onCreateActivity(savedInstanceState);
    }

    public void onCreateActivity(Bundle savedInstanceState) {
        setupToolbar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginHelper.onActivityResult(requestCode, resultCode, data);
    }
}
