package ralrarex.android.geom;

/**
 * Tests on integer rectangles given as (x, y, w, h).
 */
public final class RectUtil {

    private RectUtil() {
    }

    /** True when the two rectangles overlap; touching edges count. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && y1 <= y2 + h2 && x1 + w1 >= x2 && y1 + h1 >= y2;
    }

    /** True when the point lies inside the rectangle; a point on an edge is outside. */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return x < px && px < x + w && y < py && py < y + h;
    }
}
