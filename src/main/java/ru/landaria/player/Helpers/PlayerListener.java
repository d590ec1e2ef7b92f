package ru.landaria.player.Helpers;

/**
 * What BassPlayer tells its owner: the current track ended, a gapless channel is near its end, or
 * an output file could not be opened.
 */
public interface PlayerListener {
    void onTrackEnded();

    void onGaplessEnded(GaplessChannel channel);

    void onError(String message);
}
