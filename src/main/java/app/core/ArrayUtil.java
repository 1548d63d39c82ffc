package app.core;

import java.util.Random;
import java.util.Vector;

/**
 * Static helpers on int arrays: random picks, parsing of table fields, copies and fills.
 * Table fields: a list is "1,2,3", a table "1,2&3" (rows by '&'), a cube "1,2&3/4" (planes by '/').
 */
public final class ArrayUtil {

    /** The one random source. */
    private static final Random random = new Random();

    private ArrayUtil() {
    }

    /** Uniform random number in [0, n). */
    public static int random(int n) {
        return random.nextInt(n);
    }


    /** Same as random. */
    public static int randomIndex(int n) {
        return random(n);
    }

    /** Random index, picked with a chance proportional to its weight; -1 when the weights add up to 0 or less. */
    public static int weightedIndex(int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }
        if (sum <= 0) {
            return -1;
        }
        int r = random(sum);
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0) {
                return i;
            }
        }
        return weights.length - 1;
    }


    /** Parses "1,2,3"; an empty text gives an empty array. */
    public static int[] parseInts(String s) {
        String[] parts = split(s, ",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    /** Same as parseInts. */
    public static int[] parseIntArray(String s) {
        return parseInts(s);
    }

    /** Same as parseInts. */
    public static int[] parseList(String s) {
        return parseInts(s);
    }

    /** Parses "1,2&3" into rows {{1,2},{3}}; an empty text gives no rows. */
    public static int[][] parseInts2D(String s) {
        String[] rows = split(s, "&");
        int[][] result = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = parseInts(rows[i]);
        }
        return result;
    }

    /** Same as parseInts2D. */
    public static int[][] parseIntTable(String s) {
        return parseInts2D(s);
    }

    /** Same as parseInts2D. */
    public static int[][] parseMatrix(String s) {
        return parseInts2D(s);
    }

    /** Parses tables separated by '/'; an empty text gives no tables. */
    public static int[][][] parseInts3D(String s) {
        String[] planes = split(s, "/");
        int[][][] result = new int[planes.length][][];
        for (int i = 0; i < planes.length; i++) {
            result[i] = parseInts2D(planes[i]);
        }
        return result;
    }

    /** Same as parseInts3D. */
    public static int[][][] parseCube(String s) {
        return parseInts3D(s);
    }

    /** Parts of s between the separators, empty ones kept; none for a null or empty s. */
    private static String[] split(String s, String separator) {
        if (s == null || s.length() == 0) {
            return new String[0];
        }
        return s.split(separator, -1);
    }

    /** Copy of the array (null for null). */
    public static int[] copy(int[] a) {
        return a == null ? null : a.clone();
    }

    /** Copy of the array and of each of its rows (null for null). */
    public static int[][] copyDeep(int[][] a) {
        if (a == null) {
            return null;
        }
        int[][] result = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            result[i] = copy(a[i]);
        }
        return result;
    }

    /** Sets every element to v. */
    public static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }


    /** Index of the first element equal to v, -1 when there is none. */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** Same as indexOf: where v is in a, -1 when it is not. */
    public static int valueAt(int[] a, int v) {
        return indexOf(a, v);
    }

    /** Array of length n holding the first elements of a. */
    public static int[] resize(int[] a, int n) {
        int[] result = new int[n];
        System.arraycopy(a, 0, result, 0, Math.min(a.length, n));
        return result;
    }

    /** The Integer elements of v as an int array. */
    public static int[] toIntArray(Vector<?> v) {
        int[] result = new int[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return result;
    }

    /** Swaps elements i and j of v. */
    public static <T> void swap(Vector<T> v, int i, int j) {
        T tmp = v.elementAt(i);
        v.setElementAt(v.elementAt(j), i);
        v.setElementAt(tmp, j);
    }

    /** True when segment a1-a2 and segment b1-b2 have a point in common. */
    public static boolean segmentsCross(float ax1, float ay1, float ax2, float ay2, float bx1, float by1, float bx2, float by2) {
        float d1 = side(bx1, by1, bx2, by2, ax1, ay1);
        float d2 = side(bx1, by1, bx2, by2, ax2, ay2);
        float d3 = side(ax1, ay1, ax2, ay2, bx1, by1);
        float d4 = side(ax1, ay1, ax2, ay2, bx2, by2);
        if (d1 * d2 > 0 || d3 * d4 > 0) {
            return false;
        }
        if (d1 != 0 || d2 != 0 || d3 != 0 || d4 != 0) {
            return true;
        }
        // All four points on one line: the segments meet when their extents overlap.
        return Math.min(ax1, ax2) <= Math.max(bx1, bx2) && Math.min(bx1, bx2) <= Math.max(ax1, ax2)
                && Math.min(ay1, ay2) <= Math.max(by1, by2) && Math.min(by1, by2) <= Math.max(ay1, ay2);
    }

    /** Sign of the side of point p to the line through 1 and 2 (twice the triangle's area). */
    private static float side(float x1, float y1, float x2, float y2, float px, float py) {
        return (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
    }
}
