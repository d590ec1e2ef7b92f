package ru.landaria.player.utils;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;

/**
 * Вспомогательные утилиты для null-safe сравнения и работы с CharSequence.
 */
public final class ObjectUtils {

	/**
	 * Сравнивает два объекта, корректно обрабатывая null с любой стороны.
	 *
	 * @param a объект A (может быть null)
	 * @param b объект B (может быть null)
	 * @return true, если оба null или {@code a.equals(b)}
	 */
	public static boolean equalsNullSafe(Object a, Object b) {
		// Only a.equals is used, so asymmetric equals implementations decide the result from the a
		// side.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Подчёркивает весь текст ({@link UnderlineSpan} на всю длину).
	 *
	 * @param s исходная строка
	 * @return Spannable с подчёркиванием
	 */
	public static CharSequence underline(CharSequence s) {
		SpannableString content = new SpannableString(s);
		// The span covers the whole text; for an empty string it has zero length.
		content.setSpan(new UnderlineSpan(), 0, s.length(), 256);
		return content;
	}
}
