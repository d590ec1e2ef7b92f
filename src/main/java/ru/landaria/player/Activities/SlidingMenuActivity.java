package ru.landaria.player.Activities;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.landaria.player.App;
import ru.landaria.player.Datas.ThemeData;

/**
 * Themed activity whose content lies above a side menu: the content view given to setContentView
 * goes into a SlidingMenu, and setBehindContentViewRes sets the menu behind it.
 */
public abstract class SlidingMenuActivity extends ThemedActivity {
    private SlidingMenu menuLayout;

    public SlidingMenu getSlidingMenu() {
        if (menuLayout == null)
            menuLayout = new SlidingMenu(this);
        return menuLayout;
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        super.setContentView(menuLayout);
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(this).inflate(layoutResId, (ViewGroup) null, false));
    }

    public void setBehindContentViewRes(int layoutResId) {
        getSlidingMenu().setMenu(LayoutInflater.from(this).inflate(layoutResId, menuLayout, false));
    }

    public void showMenu() {
        getSlidingMenu().showMenu(true);
    }

    public void closeMenu() {
        closeMenu(true);
    }

    public void closeMenu(boolean animate) {
        getSlidingMenu().showContent(animate);
    }

    /** Stores the theme as the app's current one and loads it into the app. */
    public void saveTheme(ThemeData theme) {
        String path = null;
        if (theme.packageName != null) {
            try {
                path = getPackageManager().getApplicationInfo(theme.packageName, 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                handleThemeError(e);
                return;
            }
        }
        saveThemePrefs(theme.themeId, path, theme.packageName, App.getPreferences());
        App.getInstance().applyTheme(path, theme.themeId, App.getPreferences(), theme.packageName);
    }

    /** Makes the theme the current one and builds the screen again with it. */
    public void applyTheme(ThemeData theme) {
        themeChanged = true;
        saveTheme(theme);
        recreate();
    }
}
