package ru.landaria.player.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import ru.landaria.player.R;
import ru.landaria.player.Services.CommonReceiver;

/**
 * Хелпер-фабрика для системных Intent'ов: открытие URL, маркет,
 * распознавание речи, выбор изображения из галереи.
 */
public final class IntentUtils {

	/**
	 * URL Google Play-страницы приложения: {@code https://play.google.com/store/apps/details?id=…}.
	 */
	private static String getPlayStoreUrl(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	/**
	 * Открывает URL в системном браузере; если активность не найдена —
	 * показывает сообщение {@code fnct_not_available}.
	 *
	 * @param appendUtm если true — URL проходит через {@link CommonReceiver#appendUtmParams}
	 */
	public static void openUrl(Activity a, String url, boolean appendUtm) {
		// Only ActivityNotFoundException is caught; any other failure propagates to the caller.
		try {
			a.startActivity(buildViewIntent(appendUtm
					? CommonReceiver.appendUtmParams(url) : url));
		} catch (ActivityNotFoundException e) {
			ToastUtils.showShortRes(R.string.fnct_not_available);
		}
	}

	/**
	 * Сначала пытается открыть приложение в Google Play (market://),
	 * если не удалось — открывает web-страницу.
	 *
	 * @param marketAppId packageName для market://
	 */
	public static void openPlayStoreApp(Activity a, String marketAppId, boolean addUtm) {
		openMarketOrFallback(a, marketAppId, getPlayStoreUrl(marketAppId), addUtm);
	}

	/**
	 * Сначала market://, потом fallback URL.
	 */
	public static void openMarketOrFallback(Activity a, String marketAppId, String fallbackUrl,
	                                        boolean addRef) {
		Intent marketIntent = buildMarketIntent(marketAppId, addRef);
		try {
			a.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// The fallback reuses addRef, so the web page gets the same UTM handling as the market
			// link.
			openUrl(a, fallbackUrl, addRef);
		}
	}

	/**
	 * Собирает market-URL (поиск/карточка):
	 * {@code market://search?q=...} или {@code market://details?id=...}.
	 */
	public static String buildMarketUrl(boolean search, String value, boolean addRef) {
		// value is inserted without URL encoding.
		String url = "market://" + (search ? "search?q=" : "details?id=") + value;
		return addRef ? CommonReceiver.appendUtmParams(url) : url;
	}

	public static Intent buildMarketIntent(String packageName, boolean addRef) {
		String url = "market://details?id=" + packageName;
		if (addRef) {
			url = CommonReceiver.appendUtmParams(url);
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Уже готовый {@link Intent#ACTION_VIEW} без запуска.
	 * Если URL не содержит схемы — добавляет http:// по умолчанию.
	 */
	public static Intent buildViewIntent(String health) {
		// добавляем http scheme если нет
		String fin = !TextUtils.isEmpty(health) && !health.contains("://") ? "http://" + health : health;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(fin));
		return intent;
	}

	/**
	 * Intent для получения изображения.
	 * На KitKat используем {@link Intent#ACTION_PICK} с MediaStore.Images,
	 * на остальных — {@link Intent#ACTION_GET_CONTENT}.
	 */
	public static Intent buildImagePickIntent() {
		Intent intent;
		// Only exactly API 19 uses ACTION_PICK; both older and newer versions use GET_CONTENT.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		return intent;
	}

	/**
	 * Intent для системного диалога распознавания речи.
	 */
	public static Intent buildSpeechIntent(String prompt) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		return intent;
	}

	/**
	 * true, если хотя бы одна активность обрабатывает данный action.
	 */
	public static boolean isActionResolvable(Context c, String action) {
		PackageManager pm = c.getPackageManager();
		Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what an
		// implicit startActivity needs.
		return pm != null && pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Перегрузка для произвольного Intent — проверяет, может ли его обработать
	 * хоть одна активность.
	 */
	public static boolean isIntentResolvable(Context c, Intent intent) {
		PackageManager pm = c.getPackageManager();
		// Returns false when there is no PackageManager.
		return pm != null && pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}
