/*
 * Plain per-page record holding the adapter item, position, scroll flag, offset and width factor.
 */
package ru.landaria.player.Views;

class ItemInfo {
    Object item;
    int position;
    boolean scrolling;
    float offset;
    float widthFactor;
}
