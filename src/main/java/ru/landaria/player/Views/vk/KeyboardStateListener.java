/*
 * Callback receiving true when the soft keyboard is judged shown and false when judged hidden.
 */
package ru.landaria.player.Views.vk;

public interface KeyboardStateListener {
    void onKeyboardStateChanged(boolean shown);
}
