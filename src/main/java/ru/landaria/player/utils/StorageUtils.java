/*
 * Collects storage root directories as canonical path strings and keeps them in one volatile
 * static set that both scanning routes fill and read. On API 23 and above the set comes from
 * listing /storage and dropping emulated, self and usbotg entries. Below that it comes from the
 * EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and SECONDARY_STORAGE environment variables, keeping
 * only paths that exist. The primary external storage directory is added to, or removed from, a
 * copy of the cached set, so the cached set itself does not change. resetCache empties the cache
 * so the next call scans again.
 */
package ru.landaria.player.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import ru.landaria.player.Helpers.AppLog;

/**
 *
 * работа с место на диске
 */
public final class StorageUtils {

	//region Fields
	private static volatile HashSet cachedVolumes;
	//endregion

	//region Public methods
	/**
	 * Сброс кеша (cached) с путями
	 */
	public static void resetCache() {
		// After this, the next scanMountedVolumes or scanStorageDirs call rebuilds the set from
		// scratch.
		cachedVolumes = null;
	}

	public static File[] getStoragePaths() {
		@SuppressWarnings("unchecked")
		HashSet<String> volumes = getAllVolumes();
		// Array order follows HashSet iteration, so it is not sorted and can differ between scans.
		File[] volumesFile = new File [volumes.size()];
		int i = 0;
		for(String volume: volumes) {
			volumesFile[i] = new File(volume);
			i++;
		}
		return volumesFile;
	}

    /*
     * Определение всех существующих путей к хранилищам файлов.
	 *
	 * @return путь к хранилищу
	 */
	public static HashSet getAllVolumes() {
		// Below API 23 the cached set itself is returned, not a copy, so callers must not modify
		// it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return getVolumesWithPrimary();
		} else {
			return scanMountedVolumes();
		}
	}

	@SuppressWarnings("ConstantConditions")
	public static HashSet<String> getSecondaryVolumes() {
        // On API 23+ the /storage scan already leaves out emulated primary storage; below that, a
        // copy of the mount set without the primary path is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return scanStorageDirs();
        } else {
            return getNonPrimaryVolumes();
        }
    }
	//endregion

	//region Private methods
	/**
	 * Определение списка всех подключенных хранилищ файлов
	 * @return список путей к хранилищу
	 */
	private static HashSet scanMountedVolumes() {
        // Built once and reused until resetCache; environment paths that do not exist on disk are
        // dropped here.
        if(cachedVolumes == null) {
            HashSet<String> allMounts = readExternalMounts();
            HashSet volumes = new HashSet<>();
            for (String mount : allMounts) {
                if(mount != null) {
                    File volume = new File(mount);
                    if (volume.exists())
                        volumes.add(TrackFiles.canonicalPathOf(volume));
                }
            }
            cachedVolumes = volumes;
        }
        return cachedVolumes;
	}

	@SuppressWarnings("unchecked")
	private static HashSet getNonPrimaryVolumes() {
        // копия, чтобы не изменять закешированный набор
        HashSet volumes = new HashSet(scanMountedVolumes());
        // Canonical form is needed so the path matches the canonical strings stored in the set.
        String primaryVolume = TrackFiles.canonicalPathOf(Environment.getExternalStorageDirectory());
        volumes.remove(primaryVolume);
        return volumes;
    }

    private static HashSet scanStorageDirs() {
        if(cachedVolumes == null) {
            HashSet volumes = new HashSet();
            File storage = new File("/storage");
            String[] fileList = storage.list();
            // With fewer than three entries in /storage, nothing is added and the cached set stays
            // empty.
            if (fileList != null && fileList.length > 2) {
                for(String mountPoint: fileList) {
                    if(mountPoint != null) {
                        String canonicalPath = TrackFiles.canonicalPathOf(new File("/storage", mountPoint));
                        // The prefix test drops every emulated path, for example
                        // /storage/emulated/0; self and usbotg are dropped only on an exact match.
                        if (!canonicalPath.startsWith("/storage/emulated")
                                && !canonicalPath.equals("/storage/self")
                                && !canonicalPath.equals("/storage/usbotg")) {
                            volumes.add(canonicalPath);
                        }
                    }
                }
            }
            cachedVolumes = volumes;
        }

        return cachedVolumes;
    }

	@SuppressWarnings("unchecked")
	private static HashSet getVolumesWithPrimary() {
        // Copy first, so adding the primary path does not change the cached set.
        HashSet volumes = new HashSet(scanStorageDirs());
        String primaryVolume = TrackFiles.canonicalPathOf(Environment.getExternalStorageDirectory());
        volumes.add(primaryVolume);
        return volumes;
    }

	private static HashSet<String> readExternalMounts() {
		HashSet<String> out = new HashSet<>();
		// Logged before and after addEnvStorages to show what the environment added.
		AppLog.logInfo("storage: getExternalMounts(out) = "+out);
		addEnvStorages(out);
		AppLog.logInfo("storage: getExternalMounts2(out) = "+out);
		return out;
	}

	/**
	 * @param toHashSet список хранилищ
	 */
	private static void addEnvStorages(HashSet toHashSet) {
		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		String pathS;
		// Without EMULATED_STORAGE_TARGET, EXTERNAL_STORAGE is used, or /storage/sdcard0 when it
		// is unset or empty.
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if (TextUtils.isEmpty(rawExternalStorage)) {
				pathS = "/storage/sdcard0";
			} else {
				pathS = rawExternalStorage;
			}
			toHashSet.add(pathS);
		} else {
			// The user id is the last folder of the external storage directory if it parses as an
			// integer: /storage/emulated/0 gives "0", so the entry becomes the target plus "/0";
			// below API 17 nothing is added here.
			String rawUserId = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String[] folders = path.split(File.separator);
				String lastFolder = folders[folders.length-1];
				boolean isDigit = false;
				try { Integer.valueOf(lastFolder); isDigit = true; } catch (NumberFormatException ignored) {}
				rawUserId = isDigit ? lastFolder : null;
			}
			if (!TextUtils.isEmpty(rawUserId)) {
				pathS = rawEmulatedStorageTarget + File.separator + rawUserId;
				toHashSet.add(pathS);
			}
		}
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// Entries are added unchecked; scanMountedVolumes later keeps only the ones that
			// exist.
			String[] pbs = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(toHashSet, pbs);
		}
	}
	//endregion
}
