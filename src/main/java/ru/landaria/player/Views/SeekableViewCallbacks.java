/*
 * Receives progress changes, plus the start and stop of touch tracking, from a SeekableView.
 */
package ru.landaria.player.Views;

public interface SeekableViewCallbacks {
    void onProgressChanged(SeekableView view, int progress, boolean fromUser);

    void onStartTrackingTouch(SeekableView view);

    void onStopTrackingTouch(SeekableView view);
}
