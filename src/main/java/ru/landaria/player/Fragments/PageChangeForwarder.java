/*
 * Listens to the playback pager. Scroll events are passed on to an optional
 * OnPageScrolledListener. A focus change makes the fragment schedule a track switch and refresh
 * its track info. When the focused page's cover is cached, its colors are applied and the
 * background may be dimmed with a darkened tint.
 */
package ru.landaria.player.Fragments;

import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.Views.PageChangeListener;
import ru.landaria.player.utils.ColorUtils;

class PageChangeForwarder implements PageChangeListener {
    final PlaybackFragment fragment;

    private OnPageScrolledListener scrollListener;

    PageChangeForwarder(PlaybackFragment f) {
        fragment = f;
    }

    /**
     * May be null, in which case scroll events are dropped.
     */
    public void setScrollListener(OnPageScrolledListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (scrollListener != null) {
            scrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageFocusChanged(int position, boolean focused) {
        fragment.scheduleSwitch(position, focused);
        fragment.updateTrackInfo();

        // With no cached cover, colors stay unchanged; the switch scheduling and track info update
        // above still run.
        final CoverArt art = (CoverArt) fragment.itemCache.get(position);
        if (art != null) {
            fragment.applyColors(art, ColorUtils.createMultiplyFilter(art.color), position);
            // Dimming runs only if no scroll since the flag was set, or while the panel is
            // closed; it clears the flag either way.
            if (fragment.pageChangePending || !fragment.collapsed) { // Dim image
                fragment.pageChangePending = false;

                if (fragment.backgroundImage != null)
                    fragment.backgroundImage.setColorFilter(ColorUtils.createTintFilter(ColorUtils.darkenColor(
                            art.color, 0.7f)));
            }
        }
    }
}
