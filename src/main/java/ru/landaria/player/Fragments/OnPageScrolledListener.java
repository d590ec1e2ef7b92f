/*
 * Callback for pager scroll progress, forwarded by PageChangeForwarder.
 */
package ru.landaria.player.Fragments;

public interface OnPageScrolledListener {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
