// Stand-in for a helper class the app calls but does not ship (not a library): the CRC32 of a file
// and a plain PackageManager.getPackageInfo (NameNotFoundException rethrown unchanged but
// unchecked, as its caller catches it without a declaration).
package proxy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public final class ApiProxy {
    private ApiProxy() {
    }

    /**
     * CRC32 of the file's bytes; 0 when it cannot be read.
     */
    public static long checksum(File file) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return 0;
        }
        return crc.getValue();
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw ApiProxy.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
