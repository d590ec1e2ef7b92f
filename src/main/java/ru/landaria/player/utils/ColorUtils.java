package ru.landaria.player.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import ru.landaria.player.MainActivity;

/**
 * Мелкие цветовые утилиты: микшировка/затемнение/создание
 * ColorFilter'ов.
 */
public final class ColorUtils {

	/**
	 * Линейно смешивает два ARGB-цвета: t = 1.0 даёт первый цвет,
	 * t = 0.0 — второй.
	 */
	public static int blendArgb(int a1, int r1, int g1, int b1,
	                            int a2, int r2, int g2, int b2, float t) {
		// lerp на каждый канал
		float inv = 1f - t;
		// t should stay in 0..1 to keep each channel in 0..255. At t = 0.25, channels 0 and 200
		// blend to 150.
		int a = Math.round(a1 * t + a2 * inv);
		int r = Math.round(r1 * t + r2 * inv);
		int g = Math.round(g1 * t + g2 * inv);
		int b = Math.round(b1 * t + b2 * inv);
		return Color.argb(a, r, g, b);
	}

	public static int blendColor(int first, int second, float t) {
		return blendArgb(Color.alpha(first), Color.red(first),
				Color.green(first), Color.blue(first),
				Color.alpha(second), Color.red(second),
				Color.green(second), Color.blue(second), t);
	}

	/**
	 * Scales R, G and B in place by (1 - dim); the array needs at least three entries. dim 0.3
	 * turns 200 into 140. dim above 1 clamps to 0, and a negative dim brightens up to 255.
	 */
	public static void darkenRgbArray(int[] rgb, float dim) {
		// weights = 1 - dim
		int r = (int) Math.round(rgb[0] * (1.0 - dim));
		int g = (int) Math.round(rgb[1] * (1.0 - dim));
		int b = (int) Math.round(rgb[2] * (1.0 - dim));
		if (r < 0) r = 0; else if (r > 255) r = 255;
		if (g < 0) g = 0; else if (g > 255) g = 255;
		if (b < 0) b = 0; else if (b > 255) b = 255;
		rgb[0] = r;
		rgb[1] = g;
		rgb[2] = b;
	}

	public static int darkenColor(int color, float dim) {
		int[] rgb = new int[]{Color.red(color), Color.green(color), Color.blue(color)};
		darkenRgbArray(rgb, dim);
		// Color.rgb gives an opaque colour, so the input alpha is lost.
		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}

	public static int[] toRgbArray(int color) {
		return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
	}

	/**
	 * Цвет по картинке: насыщенность поднимается до saturationLimit,
	 * яркость зависит от насыщенности и сдвигается на brightnessOffset.
	 */
	public static int colorFromBitmap(Bitmap bitmap, float saturationLimit, float maxBrightness,
	                                  float brightnessOffset) {
		float[] hsv = new float[3];
		Color.colorToHSV(MainActivity.analyzeColor(bitmap), hsv);
		if (hsv[1] < saturationLimit) {
			// Low saturation is raised by square root and capped: 0.16 becomes 0.4.
			hsv[1] = Math.min((float) Math.pow(hsv[1], 0.5), saturationLimit);
		}
		// Brightness is (1 - s) / saturationLimit * maxBrightness, capped at maxBrightness, then
		// offset. With limit 0.5, max 0.8 and s 0.4 it gives 0.8 + offset. A limit of 0 or less
		// leaves only the offset.
		hsv[2] = Math.min(!(saturationLimit <= 0f)
				? (1f - hsv[1]) / saturationLimit * maxBrightness : 0f, maxBrightness) + brightnessOffset;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Задаёт фильтр-умножение: все пиксели картинки умножаются на заданный цвет.
	 */
	public static ColorFilter createMultiplyFilter(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * ColorMatrixColorFilter с данным цветом — перекрашивает в заданный цвет.
	 */
	public static ColorFilter createTintFilter(int color) {
		return createColorMatrixFilter(
				Color.red(color),
				Color.green(color),
				Color.blue(color));
	}

	public static ColorFilter createColorMatrixFilter(int r, int g, int b) {
		// Each output channel is (R+G+B) times that channel's target / 255, so pixels are
		// recoloured by brightness and alpha is kept. A white pixel tinted (255,0,0) becomes pure
		// red, and black stays black.
		float[] matrix = new float[]{
				r / 255f, r / 255f, r / 255f, 0, 0, // red
				g / 255f, g / 255f, g / 255f, 0, 0, // green
				b / 255f, b / 255f, b / 255f, 0, 0, // blue
				0, 0, 0, 1, 0
		};
		return new ColorMatrixColorFilter(matrix);
	}

	/**
	 * Подменяет альфу в ARGB-цвете.
	 */
	public static int withAlpha(int color, int alpha) {
		// alpha must be 0..255. 0xFF112233 with 0x80 gives 0x80112233.
		return alpha << 24 | (0x00ffffff & color);
	}

	/**
	 * Умножает alpha заданного цвета на коэффициент 0.0..1.0.
	 */
	public static int scaleAlpha(int color, float coeff) {
		int baseA = Color.alpha(color);
		// Alpha 255 with coefficient 0.5 rounds to 128.
		int newA = Math.round(baseA * coeff);
		return newA << 24 | (0x00ffffff & color);
	}

	public static String toHexString(int color) {
		// Zero-padded to eight digits: 0x00FF0000 gives "#00FF0000", which keeps the alpha digits.
		return String.format("#%08X", color);
	}
}
