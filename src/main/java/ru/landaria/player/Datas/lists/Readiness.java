/*
 * Declares two separate state queries, one for ready and one for busy.
 */
package ru.landaria.player.Datas.lists;

public interface Readiness {
	boolean isReady();
	boolean isBusy();
}
