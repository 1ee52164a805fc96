/*
 * Byte-level helpers: byte-order swaps, range checks and byte-array range comparison.
 */
package bytes;

import java.nio.charset.Charset;

final class ByteUtil {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Swaps byte order, so 0x11223344 becomes 0x44332211.
     */
    public static int reverseBytesInt(int i) {
        return (i & 0xFF000000) >>> 24
                | (i & 0x00FF0000) >>> 8
                | (i & 0x0000FF00) << 8
                | (i & 0x000000FF) << 24;
    }

    public static short reverseBytesShort(short s) {
        // Masking to 16 bits first keeps sign extension out of the shift, so 0x1234 becomes
        // 0x3412.
        int i = s & 0xFFFF;
        return (short) (((i & 0x00FF) << 8) | ((i & 0xFF00) >>> 8));
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // (offset | count) < 0 catches either negative in one test, and subtracting instead of
        // adding avoids overflow.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", arrayLength, offset, count));
        }
    }

    // Rethrows any throwable without declaring it
    public static void throwUnchecked(Throwable throwable) { ByteUtil.<RuntimeException>sneakyRethrow(throwable); }

    /**
     * T is inferred as RuntimeException, so no throws clause is needed; the cast is erased and the
     * original throwable propagates.
     */
    @SuppressWarnings("unchecked") private static <T extends Throwable> void sneakyRethrow(Throwable t) throws T { throw (T) t; }

    /**
     * No bounds checks: callers must ensure both ranges fit, or indexing throws.
     */
    public static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) return false;
        }
        return true;
    }
}
