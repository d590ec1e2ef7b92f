/*
 * Works out where track files live and what they are called. Audio files are recognised by
 * extension. Track directories come from preferences, falling back to "landaria_" subfolders of
 * the public Downloads directory. Cache paths mirror a remote path under a root, and Audio objects
 * are built from the playlist database or from file tags. The string helpers joinPath, parentPath
 * and fileNameOf split and rebuild paths on File.separatorChar, and cachedFilePath and
 * buildTrackPath combine them. Several getters create directories as a side effect.
 */
package ru.landaria.player.utils;

import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.BoxAccount;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.PlaylistParser;

/**
 * Методы, связанные с файлами треков, путями, кэшем.
 */
public final class TrackFiles {

	/**
	 * Compared as lowercase suffixes, so every entry must stay lowercase and begin with a dot.
	 */
	private static final String[] audioExtensions = {
		".mp1", ".mp2", ".mp3", ".ogg", ".oga", ".wav",
		".aif", ".aiif", ".aifc", ".mo3", ".xm", ".mod", ".s3m", ".it", ".mtm", ".umx",
		".flac", ".alac", ".midi", ".mid", ".mus", ".rmi", ".kar", ".aac",
		".mp4", ".m4a", ".m4b", ".m4p",
		".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+",
		".spx"
	};

	private static final String[] audioExtensionsNoMp4 = {
		".mp1", ".mp2", ".mp3", ".ogg", ".oga", ".wav",
		".aif", ".aiif", ".aifc", ".mo3", ".xm", ".mod", ".s3m", ".it", ".mtm", ".umx",
		".flac", ".alac", ".midi", ".mid", ".mus", ".rmi", ".kar", ".aac",
		".m4a", ".m4b", ".m4p",
		".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+",
		".spx"
	};

	/**
	 * The path must not be null; "SONG.MP3" matches because the path is lowercased first.
	 */
	public static boolean isAudioFile(String path) {
		String lc = path.toLowerCase();
		for (String ext : audioExtensions) {
			if (lc.endsWith(ext)) return true;
		}
		return false;
	}

	public static boolean isAudioName(String name) {
		String lc = name.toLowerCase();
		for (String ext : audioExtensions) {
			if (lc.endsWith(ext)) return true;
		}
		return false;
	}

	/**
	 * The canonical form resolves "." and ".." and symlinks, so findAudioByFile can compare it
	 * with stored _data values; if the filesystem query fails, the absolute path is used instead.
	 */
	public static String canonicalPathOf(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	public static boolean isPlaylistFile(String path) {
		return PlaylistParser.isM3uPlaylist(path) || PlaylistParser.isPlsPlaylist(path);
	}

	/**
	 * For subName "x", this gives "<canonical Downloads>/landaria_x".
	 */
	public static String getDownloadsSubdir(String subName) {
		String downloadsDir = canonicalPathOf(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS));
		return joinPath(downloadsDir, "landaria_" + subName);
	}

	public static String getDropboxScratchDir() {
		// The account's user id follows "u", so id "42" gives ".../files/u42/scratch/" with a
		// trailing slash.
		String userId = BoxAccount.getInstance().userId;
		return String.format("%s/Android/data/com.dropbox.android/files/u%s/scratch/",
				Environment.getExternalStorageDirectory().getAbsolutePath(), userId);
	}

	public static String cachedFilePath(String remotePath, String rootDir) {
		// Recreates the remote directory layout under rootDir: "/music/a.mp3" under "/sd/cache"
		// gives the directory "/sd/cache/music" and the result "/sd/cache/music/a.mp3". parentPath
		// returns null for a name with no separator, and joinPath cannot take null.
		File dir = new File(joinPath(rootDir, parentPath(remotePath)));
		dir.mkdirs();
		String name = fileNameOf(remotePath);
		return joinPath(dir.getAbsolutePath(), name);
	}

	/**
	 * Путь к кэш-файлу для удалённого пути; target задаёт, куда именно
	 * класть файл.
	 * @param remotePath путь в хранилище
	 * @param target    true — основной кэш треков Dropbox, false — папка
	 *                  скачиваний треков Dropbox
	 */
	public static String resolveCacheFile(String remotePath, boolean target) {
		// Both getters are called with automake false, but cachedFilePath creates the needed
		// subdirectory anyway.
		String dir = target ? getDropboxFolderTracksDir(false)
		                    : getDropboxFolderTracksDownloadDir(false);
		return cachedFilePath(remotePath, dir);
	}

	public static String getFolderTracksDownloadDir(boolean automake) {
		// This getter and getFolderTracksDir share the same default folder, so they differ only
		// when their preference keys are set.
		return getOrCreateDir("foldertracks_download", automake, "buffered_tracks");
	}

	public static String getFolderTracksDir(boolean automake) {
		return getOrCreateDir("foldertracks", automake, "buffered_tracks");
	}

	public static String getDropboxFolderTracksDownloadDir(boolean automake) {
		return getOrCreateDir("dropboxfoldertracks_download", automake, "buffered_tracks/dropbox");
	}

	public static String getDropboxFolderTracksDir(boolean automake) {
		return getOrCreateDir("dropboxfoldertracks", automake, "buffered_tracks/dropbox");
	}

	public static String joinPath(String left, String right) {
		// Adds at most one separator: ("a","b") gives "a/b", and ("a/","b") and ("a","/b") both
		// give "a/b", but ("a/","/b") keeps both separators, giving "a//b".
		boolean leftEndsWithSep = left.length() > 0 && left.charAt(left.length() - 1) == File.separatorChar;
		boolean rightStartsWithSep = leftEndsWithSep
				|| (right.length() > 0 && right.charAt(0) == File.separatorChar);
		return rightStartsWithSep ? (left + right) : (left + File.separatorChar + right);
	}

	public static String buildTrackPath(Audio audio, boolean isVk, boolean isCacheDir) {
		String baseDir = isCacheDir ? getFolderTracksDir(true) : getFolderTracksDownloadDir(true);
		String fileName = buildTrackFileName(audio, isVk);
		return joinPath(baseDir, fileName);
	}

	public static String buildTrackFileName(Audio audio, boolean isVk) {
		// VK tracks are named "ownerId_id"; others are named "Artist - Title" after sanitising
		// both parts.
		String baseName = isVk
				? ((AudioVk) audio).getOwnerId() + "_" + audio.getId()
				: sanitizeFileName(audio.getArtist()) + " - " + sanitizeFileName(audio.getTitle());
		// A short non-VK name, such as " - " from an empty artist and title, falls back to
		// "ownerId_id" when the object is in fact an AudioVk.
		if (!isVk && baseName.length() < 10 && audio instanceof AudioVk) {
			baseName = ((AudioVk) audio).getOwnerId() + "_" + audio.getId();
		}
		// Dropbox tracks keep their remote extension ("/x/song.flac" gives ".flac"); every other
		// track gets ".mp3".
		String extension = (audio instanceof AudioDropBox)
				? "." + getFileExtension(((AudioDropBox) audio).getDropboxPath())
				: ".mp3";
		return baseName + extension;
	}

	public static String sanitizeFileName(String name) {
		// Strips the listed punctuation, the Unicode minus sign, backslashes and dots, so "AC/DC"
		// becomes "ACDC" and the name carries no dot before the added extension; the result is
		// then cut to 60 characters.
		String clean = name.replaceAll("[,|#№$!%&()*?<\":>\u2212/;@]", "")
				.replace("\\", "").replace(".", "");
		if (clean.length() > 60) {
			clean = clean.substring(0, 60);
		}
		return clean;
	}

	public static boolean isBlank(String s) {
		// Trimming makes a whitespace-only string count as blank.
		return s == null || s.trim().length() == 0;
	}

	public static String getVkCacheDir() {
		return joinPath(Environment.getExternalStorageDirectory().getAbsolutePath(),
				".vkontakte/cache/audio");
	}

	public static String getBeginningFolder(boolean enforce) {
		String path = App.getPreferences().getString("beginningfolder", FoldersFragment.rootPath);
		if (enforce) {
			// The directory is only created when enforce is set; otherwise the stored path may not
			// exist.
			new File(path).mkdirs();
		}
		return path;
	}

	public static Audio findAudioByFile(File f) {
		String path = canonicalPathOf(f);
		// Looks for an exact match on the canonical path and takes the first row, ordered by
		// _data.
		Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks",
				PlaylistDatabase.trackColumns, "_data = ? ", new String[]{path}, null, null, "_data");
		Audio audio;
		if (cursor.moveToFirst()) {
			audio = Audio.fromCursor(cursor);
		} else {
			// No row found: a placeholder Audio with "<unknown>" artist and album and the file
			// name as title.
			audio = new Audio("<unknown>", f.getName(), path, "<unknown>");
		}
		// Reached on both branches, so the cursor is closed before returning.
		cursor.close();
		return audio;
	}

	public static Audio readAudioFromFile(String path) {
		TagEncData tags = TagEncData.readTagsDefault(path);
		tags.applyEncodingFromPrefs();
		String artist = unknownIfEmpty(tags.artist);
		// Without a title tag, the whole path is used as the title; "<unknown>" appears only if
		// the path itself is empty.
		String title = TextUtils.isEmpty(tags.title) ? unknownIfEmpty(path) : tags.title;
		String album = unknownIfEmpty(tags.album);
		Audio audio = new Audio(artist, title, path, album);
		audio.setGenre(unknownIfEmpty(tags.genre));
		audio.setDuration(tags.duration);
		audio.setBitrate(tags.bitrate);
		return audio;
	}

	public static String unknownIfEmpty(String s) {
		if (TextUtils.isEmpty(s)) return "<unknown>";
		return s;
	}

	public static String getFileExtension(String path) {
		// Searches the whole path, so a dot in a directory name counts: "/a.b/c" gives "b/c", and
		// a path with no dot gives null.
		int dot = path.lastIndexOf('.');
		return dot != -1 ? path.substring(dot + 1) : null;
	}

	/**
	 * Возвращает строку без расширения; строка должна содержать точку.
	 */
	public static String stripExtension(String path) {
		// With no dot, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return path.substring(0, path.lastIndexOf('.'));
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// A read-only mount also counts as mounted.
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static String parentPath(String path) {
		int sep = -1;
		int prefixLen = 0;
		int length = path.length();
		// A drive prefix such as "C:" is only recognised when the separator is a backslash.
		if (File.separatorChar == '\\' && length > 2 && path.charAt(1) == ':') {
			prefixLen = 2;
		}
		int last;
		// With no separator but with a drive prefix, the split point is right after the prefix.
		sep = (last = path.lastIndexOf(File.separatorChar)) != -1 || prefixLen <= 0 ? last : prefixLen;
		// Returns null for a bare name like "a.mp3" or for a path ending in a separator like
		// "/music/".
		if (sep == -1 || path.charAt(length - 1) == File.separatorChar) {
			return null;
		}
		// When the only separator is the leading root one, it is kept: "/a.mp3" gives "/".
		if (path.indexOf(File.separatorChar) == sep && path.charAt(prefixLen) == File.separatorChar) {
			return path.substring(0, sep + 1);
		}
		// Otherwise the final separator is dropped: "/music/a.mp3" gives "/music".
		return path.substring(0, sep);
	}

	public static String fileNameOf(String path) {
		// With no separator, the whole string is the name.
		int idx = path.lastIndexOf(File.separatorChar);
		return idx >= 0 ? path.substring(idx + 1, path.length()) : path;
	}

	public static String normalizeSlashes(String path) {
		char[] src = path.toCharArray();
		char[] dst = new char[src.length];
		boolean lastSlash = false;
		int dstPos = 0;
		// Collapses each run of '/' into one separator: "//a///b/" builds "/a/b/", and the
		// trailing slash is then removed, giving "/a/b".
		for (char c : src) {
			if (c == '/') {
				if (lastSlash) continue;
				dst[dstPos++] = File.separatorChar;
				lastSlash = true;
			} else {
				dst[dstPos++] = c;
				lastSlash = false;
			}
		}
		// The dstPos > 1 check keeps a lone "/" intact.
		if (lastSlash && dstPos > 1) {
			dstPos--;
		}
		// If nothing was removed, the original string object is returned.
		return dstPos != dst.length ? new String(dst, 0, dstPos) : path;
	}

	private static String getOrCreateDir(String prefKey, boolean automake, String actualSubDir) {
		// A stored preference path wins over the Downloads default; with automake set, the
		// directory is created either way.
		String dirPath = App.getPreferences().getString(prefKey, null);
		if (dirPath == null) {
			dirPath = getDownloadsSubdir(actualSubDir);
		}
		if (automake) {
			new File(dirPath).mkdirs();
		}
		return dirPath;
	}
}
