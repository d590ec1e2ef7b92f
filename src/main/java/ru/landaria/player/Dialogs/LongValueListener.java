/*
 * Callback receiving a single long value whenever it changes.
 */
package ru.landaria.player.Dialogs;

public interface LongValueListener {
    void onValueChanged(long value);
}
