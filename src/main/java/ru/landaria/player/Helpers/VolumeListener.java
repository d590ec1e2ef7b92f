/*
 * Receives volume key events: long presses down or up, and the direction of each applied step.
 */
package ru.landaria.player.Helpers;

public interface VolumeListener {
    void onVolumeDown();

    void onVolumeUp();

    void onVolumeChanged(int volume);
}
