/*
 * Shows at most one toast at a time: each show cancels the one held in currentToast, then records
 * the new toast. A ToastClearTask posted on the main handler clears that reference later, but only
 * if it still points to the same toast. Errors while showing are swallowed.
 */
package ru.landaria.player.utils;

import android.annotation.SuppressLint;
import android.widget.Toast;

import ru.landaria.player.App;
import ru.landaria.player.R;

/**
 *
 * Всплывающие оповещения
 */
public final class ToastUtils {

	//region Fields
	static Toast currentToast;
	//endregion

	//region Public methods
	public static void cancelCurrent() {
		if (currentToast != null) {
			currentToast.cancel();
			currentToast = null;
		}
	}

	@SuppressLint("ShowToast")
	public static void showShort(String message) {
		try {
			// Cancelling first keeps a previous toast from staying on screen behind the new one.
			cancelCurrent();
			Toast toast = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT);
			showAndTrack(toast).show();
		} catch (Throwable ignored) {}
	}

	@SuppressLint("ShowToast")
	public static void showShortRes(int messageRes) {
		try {
			cancelCurrent();
			showAndTrack(Toast.makeText(App.getInstance(), messageRes, Toast.LENGTH_SHORT)).show();
		} catch (Throwable ignored) {}
	}

	@SuppressLint("ShowToast")
	public static void showLongRes(int messageRes) {
		try {
			cancelCurrent();
			showAndTrack(Toast.makeText(App.getInstance(), messageRes, Toast.LENGTH_LONG)).show();
		} catch (Throwable ignored) {}
	}

	@SuppressLint("ShowToast")
	public static void showLong(String message) {
		try {
			cancelCurrent();
			showAndTrack(Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG)).show();
		} catch (Throwable ignored) {}
	}

	public static void showWaitMessage() {
		showShortRes(R.string.please_wait);
	}
	//endregion

	//region Private methods
	private static float getDurationSeconds(int duration) {
		// Any duration other than LENGTH_SHORT is treated as long.
		return duration == Toast.LENGTH_SHORT ? 2.0f : 3.5f;
	}

	private static Toast showAndTrack(Toast toast) {
		currentToast = toast;
		// The delay is twice the display time: 2.0 × 2 × 1000 = 4000 ms for short and 7000 ms for
		// long.
		int clearTimeout = (int) (getDurationSeconds(toast.getDuration()) * 2 * 1000);
		App.getMainHandler().postDelayed(new ToastClearTask(toast), clearTimeout);

		return toast;
	}
	//endregion
}
