/*
 * Receives progress changes, plus the start and stop of touch tracking, from a SeekArc.
 */
package ru.landaria.player.Views;

public interface SeekArcListener {

	void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

	void onStartTrackingTouch(SeekArc seekArc);

	void onStopTrackingTouch(SeekArc seekArc);
}
