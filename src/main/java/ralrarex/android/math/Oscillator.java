package ralrarex.android.math;

/**
 * Value that swings back and forth between two ends.
 */
public final class Oscillator {

    private Oscillator() {
    }

    /**
     * Goes from from to to in steps steps, then back in as many, and so on for ever:
     * step t of that cycle eased as in MathUtil.interpolate.
     */
    public static int value(int from, int to, int steps, int t, int curve) {
        int p = Math.floorMod(t, steps * 2);
        if (p > steps) {
            p = steps * 2 - p;
        }
        return MathUtil.interpolate(from, to, steps, p, curve);
    }
}
