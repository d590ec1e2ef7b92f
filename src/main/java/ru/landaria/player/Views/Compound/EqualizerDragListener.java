/*
 * Receives a circle equalizer drag's start, each angle change and its final angle.
 */
package ru.landaria.player.Views.Compound;

public interface EqualizerDragListener {
    void onDragStarted(CompoundCircleEqualizer equalizer);

    void onAngleChanged(CompoundCircleEqualizer equalizer, float angle);

    void onAngleFinished(CompoundCircleEqualizer equalizer, float angle);
}
