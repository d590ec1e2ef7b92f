// Stand-in for a helper class the app calls but does not ship (not a library): a plain
// File.length().
package fileaccess;

import java.io.File;

public final class FileAccess {
    private FileAccess() {
    }

    public static long length(File file) {
        return file.length();
    }
}
