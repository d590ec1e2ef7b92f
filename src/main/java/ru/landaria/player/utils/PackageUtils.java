package ru.landaria.player.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import pmproxy.PackageManagerProxy;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import ru.landaria.player.Datas.NeoFile;

/**
 * Утилиты для работы с APK: SHA-хэши подписи, проверка
 * локальной установки, версии, источник установки.
 */
public final class PackageUtils {

	/**
	 * Считает SHA-хэш подписи для каждого сертификата указанного пакета.
	 * Возвращает null, если что-то пошло не так.
	 *
	 * @return массив SHA-хэшей сертификатов или null
	 */
	public static String[] getSignatureHashes(Context context, String packageName) {
		String[] sha = null;
		try {
			if (context != null && context.getPackageManager() != null) {
				PackageInfo info = PackageManagerProxy.getPackageInfo(context.getPackageManager(),
						packageName, PackageManager.GET_SIGNATURES);
				assert info.signatures != null;
				sha = new String[info.signatures.length];
				// "SHA" resolves to SHA-1. digest() resets md, so each hash covers one
				// certificate, in the order of info.signatures.
				MessageDigest md = MessageDigest.getInstance("SHA");
				int pos = 0;
				for (Signature s : info.signatures) {
					md.update(s.toByteArray());
					sha[pos++] = StringUtils.toHex(md.digest());
				}
			} else {
				sha = null;
			}
		} catch (Exception e) {
			sha = null;
		}
		return sha;
	}

	public static boolean isPackageInstalledIn(Context context, String name) {
		PackageManager packageManager = context.getPackageManager();
		return isPackageInstalled(packageManager, name);
	}

	public static boolean isPackageInstalled(PackageManager pm, String name) {
		if (pm == null) {
			return false;
		}
		try {
			// обёртка не объявляет NameNotFoundException
			if (false) {
				throw (PackageManager.NameNotFoundException) null;
			}
			PackageManagerProxy.getPackageInfo(pm, name, 1);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			// обёртка не объявляет NameNotFoundException
			if (false) {
				throw (PackageManager.NameNotFoundException) null;
			}
			PackageInfo info = PackageManagerProxy.getPackageInfo(context.getPackageManager(),
					context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getAppVersionCode(String packageName, Context context) {
		try {
			// обёртка не объявляет NameNotFoundException
			if (false) {
				throw (PackageManager.NameNotFoundException) null;
			}
			PackageInfo info = PackageManagerProxy.getPackageInfo(context.getPackageManager(), packageName, 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 means the package was not found.
			return -1;
		}
	}

	/**
	 * Записывает байты в указанный файл через BufferedOutputStream
	 * и закрывает поток.
	 *
	 * @param bytes    что писать
	 * @param neoFile куда
	 * @return true, если запись прошла без исключения
	 */
	public static boolean writeBytesTo(byte[] bytes, NeoFile neoFile) {
		boolean result = false;
		BufferedOutputStream wr = null;
		try {
			OutputStream out = neoFile.openOutput(false);
			wr = new BufferedOutputStream(out);
			wr.write(bytes);
			// result becomes true once write returns; close runs in finally even after a failure.
			result = true;
		} catch (Exception e) {
		} finally {
			if (wr != null) try { wr.close(); } catch (IOException e2) { result = false; }
		}
		return result;
	}

	public static boolean isInstalledFromPlayStore(Context context, String appPackageName) {
		final PackageManager pm = context.getPackageManager();
		final String identityPkg = PackageManagerProxy.getInstallerPackageName(pm, appPackageName);
		// Compares against the Play Store installer package; an unknown installer gives false.
		return "com.android.vending".equals(identityPkg);
	}
}
