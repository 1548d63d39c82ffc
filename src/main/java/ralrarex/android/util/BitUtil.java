package ralrarex.android.util;

/**
 * Bit tests.
 */
public final class BitUtil {

    private BitUtil() {
    }

    /** Whether v has any bit of mask. */
    public static boolean has(int v, int mask) {
        return (v & mask) != 0;
    }

    /** The two bytes of v: {high byte, low byte}. */
    public static byte[] split(short v) {
        return new byte[] { (byte) (v >> 8), (byte) v };
    }
}
