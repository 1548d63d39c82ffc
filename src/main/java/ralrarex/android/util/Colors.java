package ralrarex.android.util;

/**
 * Bit masks of the drawing passes.
 */
public final class Colors {

    private Colors() {
    }

    /** The bits of mask without those of bits. */
    public static int blend(int mask, int bits) {
        return mask & ~bits;
    }
}
