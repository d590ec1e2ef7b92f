/*
 * Gives the 3x3 widget's settings screen its widget name and hides the cover checkbox after the
 * shared background controls are bound.
 */
package ru.landaria.player.Activities;

import android.view.View;

/**
 * Вид с диалога для виджета 3x3
 */
public class WPref3x3Activity extends BaseWidgetPrefActivity {

    @Override
    public String getWidgetName() {
        return "Widget3x3";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void bindBackgroundButtons(View parent) {
        super.bindBackgroundButtons(parent);
        coverCheck.setVisibility(View.INVISIBLE);
    }
}
