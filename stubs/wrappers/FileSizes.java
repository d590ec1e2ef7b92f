// Stand-in for a helper class the app calls but does not ship (not a library): a plain
// File.length().
package wrappers;

import java.io.File;

public final class FileSizes {
    private FileSizes() {
    }

    public static long lengthOf(File file) {
        return file.length();
    }
}
