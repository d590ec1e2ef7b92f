/*
 * Page transform that cancels the pager's own slide by translating each page by its offset times
 * its width. Pages therefore stay in place and only cross-fade, with alpha 1 - |position|.
 */
package ru.landaria.player.Fragments;

import android.view.View;

import ru.landaria.player.Views.PageTransformer;

class FadeTransformer implements PageTransformer {
    final PlaybackFragment fragment;

    FadeTransformer(PlaybackFragment f) {
        fragment = f;
    }

    @Override
    public void transformPage(View view, float position) {
        if (position == 0f) {
            view.setAlpha(1f);
            view.setTranslationX(0);
            return;
        }
        if (position < 0f) {
            final float a = Math.abs(position);
            view.setAlpha(1f - a);
            view.setTranslationX(a * view.getWidth());
            return;
        }
        if (position > 0f) {
            view.setAlpha(1f - position);
            view.setTranslationX(-view.getWidth() * position);
        }
    }
}
