// Stand-in for a helper class the app calls but does not ship (not a library): a plain
// File.length().
package lohan;

import java.io.File;

public final class SmaliHook {
    private SmaliHook() {
    }

    public static long length(File file) {
        return file.length();
    }
}
