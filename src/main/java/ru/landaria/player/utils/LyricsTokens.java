/*
 * Keeps a comma-separated token list in the app preferences under "lyrics_tokens". Removal loads
 * it, splits it on commas, drops one token through a HashSet and writes the joined result back
 * with a synchronous commit.
 */
package ru.landaria.player.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.landaria.player.App;
import ru.landaria.player.MainActivity;

/**
 * Токены текстов песен. Хранятся в String-prefs под ключом "lyrics_tokens"
 * как список через запятую.
 */
public final class LyricsTokens {

	private static final long TOKEN_TIMEOUT = MainActivity.computeTimeout(1);

	/**
	 * Удаляет токен из хранилища.
	 */
	public static void removeLyricsToken(String token) {
		if (token == null) return;
		String[] tokens = loadLyricsTokens();
		// No stored value means nothing to remove, and no write happens.
		if (tokens == null) return;
		// The set also collapses duplicate tokens and does not keep their order, so the saved list
		// may come back reordered.
		Set<String> validTokens = new HashSet<String>(Arrays.asList(tokens));
		validTokens.remove(token);
		saveLyricsTokens(validTokens.toArray(new String[validTokens.size()]));
	}

	private static String[] loadLyricsTokens() {
		String prefVal = App.getPreferences().getString("lyrics_tokens", null);
		return prefVal != null ? prefVal.split(",") : null;
	}

	private static void saveLyricsTokens(String[] tokens) {
		App.getPreferences().edit().putString("lyrics_tokens", StringUtils.joinArray(tokens)).commit();
	}
}
