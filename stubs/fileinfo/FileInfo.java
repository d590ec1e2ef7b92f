// Stand-in for a helper class the app calls but does not ship (not a library): file sizes through
// File.length().
package fileinfo;

import java.io.File;

public final class FileInfo {
    private FileInfo() {
    }

    public static long sizeOf(File file) {
        return file.length();
    }

    public static long getSize(File file) {
        return file.length();
    }
}
