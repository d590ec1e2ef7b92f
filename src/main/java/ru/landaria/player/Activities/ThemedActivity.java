package ru.landaria.player.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import ru.landaria.player.App;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

/**
 * Activity drawn with the app's current theme: a built-in style or the resources of an installed
 * skin package. When a skin fails to give what the screen needs, the default theme is applied and
 * the screen recreated.
 */
public abstract class ThemedActivity extends RxAppCompatActivity {
    /** Set when the user picks another theme, until the app restarts. */
    public static boolean themeChanged;

    public Toolbar toolbar;
    public View shadowView;

    public static void saveThemePrefs(int themeId, String path, String packageName, SharedPreferences preferences) {
        preferences.edit()
                .putInt("cur_theme_id_1", themeId)
                .putString("cur_theme_path_1", path)
                .putString("cur_theme_package_1", packageName)
                .apply();
    }

    /** Inflates with the given context; a failure goes to the activity's theme error handling. */
    public static View inflateWithContext(int layoutRes, ViewGroup parent, boolean attach, Context context) {
        try {
            return LayoutInflater.from(context).inflate(layoutRes, parent, attach);
        } catch (Throwable t) {
            if (!(context instanceof ThemedActivity))
                throw new RuntimeException(t);
            ((ThemedActivity) context).handleThemeError(t);
            return null;
        }
    }

    public View inflateSafely(int layoutRes) {
        return inflateSafely(layoutRes, null, false);
    }

    public View inflateSafely(int layoutRes, ViewGroup parent, boolean attach) {
        return inflateWithContext(layoutRes, parent, attach, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App app = App.getInstance();
        app.restoreTheme();
        setTheme(app.getThemeId());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Resources getResources() {
        App app = App.getInstance();
        return app != null && app.isCustomTheme() ? app.getResources() : super.getResources();
    }

    /**
     * A skin that fails is dropped for the default theme and the screen is built again; a failure
     * under a built-in theme is a fault of the screen itself and is thrown on.
     */
    public void handleThemeError(Throwable t) {
        AppLog.logFormatted("theme", "onFailedToLoadTheme: " + t);
        AppLog.logError(t);
        App app = App.getInstance();
        if (!app.isCustomTheme())
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        app.applyDefaultTheme();
        recreate();
    }

    public boolean isActivityGone() {
        return isFinishing() || isDestroyed();
    }

    public boolean setContentViewSafely(int layoutRes) {
        try {
            setContentView(layoutRes);
            return true;
        } catch (Throwable t) {
            handleThemeError(t);
            return false;
        }
    }

    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
    }

    /**
     * Shows the title and the icon the theme gives for iconAttr; the navigation button calls
     * onToolbarNavigate (byMenu: it opens the side menu there rather than going back).
     */
    public void setupActionBar(String title, int iconAttr, boolean byMenu) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setTitle(title);
        int iconRes = iconAttr == 0 ? 0 : ResourceUtils.resolveAttrResId(iconAttr, this);
        actionBar.setDisplayShowHomeEnabled(iconRes != 0);
        if (iconRes != 0)
            actionBar.setIcon(iconRes);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    protected void onToolbarNavigate() {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onToolbarNavigate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
