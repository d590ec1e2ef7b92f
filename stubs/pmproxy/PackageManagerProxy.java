// Stand-in for a helper class the app calls but does not ship (not a library): plain
// PackageManager calls. getPackageInfo declares no checked exception (its callers catch
// NameNotFoundException all the same), so that exception is rethrown unchanged but unchecked.
package pmproxy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageManagerProxy {
    private PackageManagerProxy() {
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw PackageManagerProxy.<RuntimeException>sneakyThrow(e);
        }
    }

    public static String getInstallerPackageName(PackageManager pm, String packageName) {
        return pm.getInstallerPackageName(packageName);
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
