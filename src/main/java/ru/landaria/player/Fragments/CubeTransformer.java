/*
 * Page transform for the cover pager. The centered page is reset to identity. Pages off center
 * fade, shrink toward 66.6%, tilt up to 25 degrees on Y and 15.625 degrees on X, and shift toward
 * the center by up to 40% of their width.
 */
package ru.landaria.player.Fragments;

import android.view.View;

import ru.landaria.player.Views.PageTransformer;

class CubeTransformer implements PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // Every property is reset so that a page returning to center keeps no earlier tilt or
        // scale.
        if (position == 0f) {
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setRotationY(0);
            view.setRotationX(0);
            view.setTranslationX(0);
            return;
        }
        if (position < 0f) { // Fade prev
            final float a = Math.abs(position);
            final float b = a * 25f;
            // Scale is 1 at center and falls linearly to 0.666 one page away; for example, a = 0.5
            // gives 0.833.
            final float f = 0.666f + (1f-a) * 0.334f;

            view.setAlpha(1f-a);
            view.setScaleX(f);
            view.setScaleY(f);
            view.setRotationY(b);
            view.setRotationX(b/1.6f);
            view.setTranslationX(a * (view.getWidth()/2.5f));
            return;
        }
        if (position > 0f) { // Fade next
            final float f = 0.666f + (1f-position) * 0.334f;
            // Y rotation is mirrored from the left side, while X rotation b/-1.6 keeps the same
            // positive sign.
            final float b = -position * 25f;

            view.setAlpha(1f-position);
            view.setScaleX(f);
            view.setScaleY(f);
            view.setRotationY(b);
            view.setRotationX(b/-1.6f);
            view.setTranslationX(-(view.getWidth()/2.5f) * position);
        }
    }
}
