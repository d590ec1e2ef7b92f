/*
 * Single-method callback delivering one untyped value to its receiver.
 */
package ru.landaria.player.Helpers;

public interface ValueCallback {
    void onValue(Object param);
}
