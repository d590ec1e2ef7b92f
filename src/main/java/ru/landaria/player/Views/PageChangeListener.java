/*
 * Pager callbacks for scroll progress, page selection, and a page gaining or losing focus.
 */
package ru.landaria.player.Views;

public interface PageChangeListener {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageFocusChanged(int position, boolean focused);
}
