/*
 * Declares progress reporting by an int flag and a finished signal.
 */
package ru.landaria.player.Datas.lists;

public interface ProgressCallback {
	void onFinished();
	void onProgress(int flag);
}
