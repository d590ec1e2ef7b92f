// Stand-in for a helper class the app calls but does not ship (not a library): a plain
// File.lastModified().
package wrapper;

import java.io.File;

public final class FileWrapper {
    private FileWrapper() {
    }

    public static long lastModified(File file) {
        return file.lastModified();
    }
}
