/*
 * Callbacks through which channels report time changes and track ends to their owner.
 */
package ru.landaria.player.Helpers;

interface PlaybackListener {
    void onTimeChanged(int time);

    void onChannelEnded(BassChannel c);

    void onGaplessEnded(GaplessChannel c);
}
