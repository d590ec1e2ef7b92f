/*
 * Wraps a java.io.File with copy, rename, listing and stream helpers. Through fromFile it decides
 * whether a path on a secondary storage volume should instead be handled as a SafFile over a
 * document tree. findSdCardRoot is the volume test shared by fromFile and isSdCardReadOnly. The
 * static copy overloads all funnel into a single stream copy between two NeoFile objects.
 */
package ru.landaria.player.Datas;

import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.landaria.player.App;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.StorageUtils;
import ru.landaria.player.utils.StringUtils;
import ru.landaria.player.utils.TrackFiles;

public class NeoFile {
    /**
     * Set once from the app's version code; getCacheFile prefixes cache file names with it.
     */
    private static final String cacheKey;

    static {
    	cacheKey = String.valueOf(PackageUtils.getAppVersionCode(App.getInstance()
    			.getPackageName(), App.getInstance()));
    }
    
    protected File file;
    
	public NeoFile(File file) {
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getPath() {
		return file.getAbsolutePath();
	}
	
	/**
	 * On API 23+ returns the first secondary volume root that is a string prefix of path, else
	 * null; below API 23 it always returns null.
	 */
	public static String findSdCardRoot(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String s : StorageUtils.getSecondaryVolumes()) {
				if (path.startsWith(s))
					return s;
			}
		}
		return null;
	}
	
	/**
	 * True for exactly two separators under /storage: "/storage/AB12-CD34" passes, while
	 * "/storage/AB12-CD34/Music" has three and fails.
	 */
	public static boolean isSdCardPath(String path) {
		AppLog.logInfo("neofile: isSdCardMarshmallow path = " + path);
		return path.startsWith("/storage")
				&& StringUtils.countChar(path, File.separatorChar) == 2;
	}
	
	public static boolean copy(File from, NeoFile neoFile) {
		return copy(new NeoFile(from), neoFile);
	}
	
	public static boolean copy(File from, File to) {
		return copy(new NeoFile(from), to);
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns no data, and any exception is logged and gives
	 * false. Both streams are closed in finally, and close errors are only logged, so they never
	 * change the result.
	 */
	public static boolean copy(NeoFile from, NeoFile to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(from.openInput());
			out = to.openOutput(false);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {
			AppLog.logError(e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					AppLog.logError(e);
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					AppLog.logError(e);
				}
		}
		return false;
	}
	
	/**
	 * Builds the target as fromFile(parent).child(name), so the parent directory goes through
	 * fromFile's volume checks.
	 */
	public static boolean copy(NeoFile from, File to) {
    	return copy(from, 
    			fromFile(to.getParentFile())
    			.child(to.getName()));
	}
	
	/**
	 * True only for a path on a secondary volume that File cannot write and whose root has no
	 * recorded permission.
	 */
	public static boolean isSdCardReadOnly(String path) {
		String sdcard = findSdCardRoot(path);
		AppLog.logInfo("neofile: cantWriteOnSdCard sdcard = " + sdcard);
		return sdcard != null && !new File(path).canWrite()
				&& !FoldersChooserDialog.hasSdcardPermission(sdcard);
	}
	
	public static NeoFile fromPath(String path) {
		return fromFile (new File(path));
	}
	
	public static NeoFile fromFile(File file) {
		// A SafFile is returned only on API 23+, for a secondary-volume path with an
		// externalstorage documents tree uri, when the relative path resolves and passes
		// canWrite(). Otherwise a plain NeoFile is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	String path = file.getAbsolutePath();
	    	String sdcard = findSdCardRoot(path);
			AppLog.logInfo("neofile: newInstanceCheckSdcard path = " + path
					+ " sdcard = " + sdcard);
	    	if (sdcard != null) {
	    		String sdcardUri = FoldersChooserDialog.getSdcardUri(sdcard);
				AppLog.logInfo("neofile: newInstanceCheckSdcard sdcard uri = "
						+ sdcardUri);
	    		if (sdcardUri != null
	    				&& sdcardUri.startsWith(
						"content://com.android.externalstorage.documents")) {
	    			DocumentFile tree = DocumentFile.fromTreeUri(App.getInstance(),
	    					Uri.parse(sdcardUri));
		    		DocumentFile sf;
	    			if ((sf = SafFile.resolveRelativePath(tree, path, sdcard)) != null
		    				&& sf.canWrite()) {
	    				return new SafFile(new File(path), sf);
	    			}
	    		}
	    	}
		}
		return new NeoFile(file);
	}
	
	public boolean delete() {
		return file.delete();
	}
	
	public boolean canWrite2() {
		return file.canWrite();
	}
	
	public boolean isDirectory() {
		return file.isDirectory();
	}
	
	public boolean exists() {
		return file.exists();
	}
	
    public NeoFile child (String name) {
    	return new NeoFile(new File(file, name));
    }
    
    /**
     * Writes a .nomedia file into this directory and returns null when the write fails.
     */
    public NeoFile getNoMediaFile() {
    	File f = new File(file, ".nomedia");
    	return MainActivity.writeTextFile("nomedia content", f) ?
    			new NeoFile(f) : null;
    }
    
    /**
     * Deletes any existing file and returns the path without creating it; for example, version
     * code 57 and name "a.jpg" give "57_a.jpg" in the external cache dir.
     */
    public static File getCacheFile(String name) {
    	File f = new File(App.getInstance()
    			.getExternalCacheDir(), cacheKey + "_" + name);
    	f.delete();
    	return f;
    }
	
	/**
	 * Keeps the file in its parent directory under newName and returns the result of
	 * File.renameTo.
	 */
	public boolean rename(String newName) {
		return file.renameTo(new File(TrackFiles.parentPath(getPath()), newName));
	}
	
	public InputStream openInput() throws IOException {
		return new FileInputStream(file);
	}
	
	/**
	 * Here overwrite is not used; FileOutputStream(file) truncates an existing file.
	 */
	public OutputStream openOutput(boolean overwrite) throws IOException {
		return new FileOutputStream(file);
	}
	
	/**
	 * The result of mkdirs is not checked, so the wrapper is returned even when creation fails.
	 */
	public NeoFile createDirectory(String name) {
		File f = new File(file, name);
		f.mkdirs();
		return new NeoFile(f);
	}
	
	// Converts a storage access tree uri into a /storage path
	public static String treeToPath(String uri) {
		// For example, ".../tree/AB12-CD34%3AMusic" keeps the slash before the id and becomes
		// "/storage/AB12-CD34/Music" once %3A and %2F turn into slashes; the result is null when
		// "tree/" is absent.
		int i = uri.indexOf("tree/");
		return i != -1 ? TrackFiles.normalizeSlashes(
				"/storage" + uri.substring(
						i + "tree/".length() - 1)
				.replace("%2F", "/")
				.replace("%3A", "/")) : null;
	}

    /**
     * Returns null when File.list gives null, as for a non-directory; each entry becomes a plain
     * NeoFile, never a SafFile.
     */
    public NeoFile[] listFiles() {
    	String[] names = file.list();
    	if (names == null)
    		return null;
    	int len = names.length;
    	NeoFile[] files = new NeoFile[len];
    	for (int i = 0; i < len; i++) {
    		files[i] = new NeoFile(new File(file, names[i]));
    	}
    	return files;
    }
}
