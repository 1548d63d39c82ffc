package ralrarex.android.math;

/**
 * Integer maths helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /** Absolute value. */
    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Value at step t of steps going from from to to: from when t &lt;= 0, to when t &gt;= steps.
     * curve (-100..100) is the ease strength in percent: 0 is linear, above 0 starts fast and
     * slows down, below 0 starts slow and speeds up.
     */
    public static int interpolate(int from, int to, int steps, int t, int curve) {
        if (t <= 0) {
            return from;
        }
        if (t >= steps) {
            return to;
        }
        // f + curve/100 * f * (1 - f) with f = t / steps, in whole numbers.
        long num = (long) t * steps * 100 + (long) curve * t * (steps - t);
        long den = (long) steps * steps * 100;
        return from + (int) ((to - from) * num / den);
    }
}
