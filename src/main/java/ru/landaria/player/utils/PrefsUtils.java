package ru.landaria.player.utils;

import android.content.SharedPreferences;

/**
 * Тривиальные обёртки для работы с {@link SharedPreferences}.
 */
public final class PrefsUtils {

	/**
	 * Если {@code val == null} — удаляет ключ, иначе ставит значение.
	 */
	public static void putLongOrRemove(SharedPreferences.Editor editor,
	                                   String key, Long val) {
		// A null value removes the key so that getLongOrNull later returns null.
		if (val == null) {
			editor.remove(key);
		} else {
			editor.putLong(key, val);
		}
	}

	/**
	 * Читает значение как Long, возвращает null если ключа нет.
	 */
	public static Long getLongOrNull(SharedPreferences prefs, String key) {
		// contains is checked first because getLong cannot signal absence, and 0 would be
		// ambiguous.
		return prefs.contains(key) ? prefs.getLong(key, 0) : null;
	}
}
