/*
 * Sliding-menu canvas transformer that does not draw on the canvas; it only passes the current
 * slide fraction to the activity's menu offset update.
 */
package ru.landaria.player;

import android.graphics.Canvas;

class AbsMainActivity$5 implements com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.CanvasTransformer {
    AbsMainActivity$5(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void transformCanvas(Canvas canvas, float f) {
        activity.updateMenuSlideOffset(f);
    }

    final AbsMainActivity activity;
}
