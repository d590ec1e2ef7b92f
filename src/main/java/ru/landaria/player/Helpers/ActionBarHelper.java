package ru.landaria.player.Helpers;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;

/**
 * Lets the pull-to-refresh header move the toolbar: the elevation is read before the move and put
 * back with the new offset.
 */
public class ActionBarHelper {
    public static Object getToolbarElevation(Toolbar toolbar) {
        return ViewCompat.getElevation(toolbar);
    }

    public static void setToolbarElevation(Toolbar toolbar, Float elevation, int translationY) {
        toolbar.setTranslationY(translationY);
        if (elevation != null)
            ViewCompat.setElevation(toolbar, elevation);
    }
}
