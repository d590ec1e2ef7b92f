/*
 * Static helpers for range checks, byte-order swaps, rethrowing throwables without declaring them,
 * and comparing byte ranges, plus a shared UTF-8 charset.
 */
package okio;

import java.nio.charset.Charset;

final class s {
    public static final Charset a = Charset.forName("UTF-8");

    public static void a(long size, long offset, long byteCount) {
        // Either value being negative makes the OR negative; subtracting avoids overflow. Example:
        // size=10, offset=4, byteCount=7 gives 10-4=6 < 7, so it throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s",
                    size, offset, byteCount));
        }
    }

    public static short a(short s) {
        int i = (int) s & 0xffff;
        // Swaps the two bytes, so 0x1234 becomes 0x3412.
        return (short) (((i & 0x00ff) << 8) | ((i & 0xff00) >>> 8));
    }

    public static int a(int i) {
        return ((i & 0xff000000) >>> 24)
                | ((i & 0x00ff0000) >>>  8)
                | ((i & 0x0000ff00) <<  8)
                | ((i & 0x000000ff) << 24);
    }

    public static void a(Throwable t) {
        // T is fixed as Error here, so callers need no throws clause, though the real throwable is
        // still thrown.
        s.<Error>b(t);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void b(Throwable t) throws T {
        throw (T) t;
    }

    public static boolean a(
            byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // No range check here: indexes past either array throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) return false;
        }
        return true;
    }
}
