/*
 * Callback interface whose single method is passed a confirmed index.
 */
package ru.landaria.player.Dialogs;

public interface ItemIndexListener {
    void onConfirm(int index);
}
