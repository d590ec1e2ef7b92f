/*
 * Helpers for comma-joined id lists, simple query strings, hex output, character counts, ASCII
 * folding and lenient integer parsing.
 */
package ru.landaria.player.utils;

import android.provider.MediaStore;
import android.text.TextUtils;

import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class StringUtils {

	public static String joinArray(Object[] array) {
		return array == null ? null : joinWithComma(Arrays.asList(array));
	}

	/**
	 * Объединение элементов коллекции в строку через запятую
	 * @param ids коллекция элементов
	 * @return строка с элементами или null
	 */
	public static String joinWithComma(Collection ids) {
		// A null or empty collection gives null rather than an empty string.
		String str = null;
		// не возвращаем пустое значение
		if (ids != null && ids.size() != 0) {
			int size = ids.size();
			StringBuilder out = new StringBuilder(size);
			Object id;

			for (Object value : ids) {
				id = value;
				out.append(id).append(",");
			}
			// Drops the trailing comma, so [1, 2, 3] becomes "1,2,3".
			if (out.length() > 0)
				out.deleteCharAt(out.length() - 1);
			str = out.toString();
		}
		return str;
	}

	public static ArrayList parseIntList(String idsString) {
		ArrayList ids = new ArrayList();
		if (idsString != null) {
			String[] idsParse = idsString.split(",");
			for (String str : idsParse) {
				// Any piece that is not a plain integer throws NumberFormatException; "1, 2" fails
				// on " 2", and an empty string fails too.
				int id = Integer.parseInt(str);
				ids.add(id);
			}
		}
		return ids;
	}

	public static Map parseQueryString(String query) {
		String[] params = query.split("&");
		Map map = new HashMap(params.length);
		for (String param : params) {
			// Each pair needs an "=" followed by a value; "a" or "a=" leaves no second element and
			// throws. For a repeated name the last value wins.
			String[] splitParam = param.split("=");
			String name = splitParam[0];
			String value = splitParam[1];
			map.put(name, value);
		}

		return map;
	}

	public static String lastSegment(String string) {
		// "a.b.c" gives "c"; a string made only of dots splits to nothing and is returned
		// unchanged.
		String[] split = string.split("\\.");
		if (split.length > 0) {
			return split[split.length - 1];
		} else {
			return string;
		}
	}

	public static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// The width is twice the byte count, so leading zero bytes survive: {0x0A} gives "0A", in
		// uppercase.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public static int countChar(String string, char c) {
		int count = 0;
		final int length = string.length();
		final char[] value = new char[length];
		string.getChars(0, length, value, 0);
		for (char aValue : value) {
			if (aValue == c) {
				count++;
			}
		}
		return count;
	}

	public static String removeDiacritics(String input) {
		// NFD splits accented letters into base letter plus combining mark, so "é" becomes "e";
		// non-Latin letters such as Cyrillic are removed completely.
		return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
	}

	public static boolean isEmptyOrUnknown(String artist) {
		return TextUtils.isEmpty(artist) || MediaStore.UNKNOWN_STRING.equals(artist);
	}

	/**
	 * Catching Exception also covers a null value.
	 */
	public static int parseIntOr(String value, int defaultResult) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultResult;
		}
	}
}
