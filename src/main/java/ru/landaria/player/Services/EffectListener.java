package ru.landaria.player.Services;

/**
 * Told the new value when the equalizer's speed bar changes.
 */
public interface EffectListener {
    void onEffectChanged(int value);
}
