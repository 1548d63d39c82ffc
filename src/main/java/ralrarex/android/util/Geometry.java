package ralrarex.android.util;

import ralrarex.android.graphics.math.Vec3;

/**
 * Plane geometry on points given as (x, y) floats or as Vec3 in the x/z plane.
 */
public final class Geometry {

    private Geometry() {
    }

    /** Length of the projection of p - p1 on the direction p1 to p2 (negative when p lies behind p1). */
    public static float signedDistance(float x1, float y1, float x2, float y2, float px, float py) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return ((px - x1) * dx + (py - y1) * dy) / (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Side of point p to the line through 1 and 2: 1 on the left (positive cross product), -1 on the right, 0 on it. */
    public static int sideOf(float px, float py, float x1, float y1, float x2, float y2) {
        float cross = (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
        return cross > 0.0F ? 1 : cross < 0.0F ? -1 : 0;
    }

    /** True when point (x, y) lies inside the polygon of the x/z points. */
    public static boolean containsPoint(Vec3[] polygon, int x, int y) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Vec3 a = polygon[i];
            Vec3 b = polygon[j];
            if ((a.z > y) != (b.z > y) && x < (b.x - a.x) * (y - a.z) / (b.z - a.z) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Point of the line through a and b nearest to p. */
    public static Vec3 closestPoint(Vec3 a, Vec3 b, Vec3 p) {
        float dx = b.x - a.x;
        float dz = b.z - a.z;
        float t = ((p.x - a.x) * dx + (p.z - a.z) * dz) / (dx * dx + dz * dz);
        return new Vec3(a.x + dx * t, a.z + dz * t);
    }

    /** Crossing point of the line through 1 and 2 with the line through 3 and 4; null when they are parallel. */
    public static Vec3 segmentIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (d == 0.0F) {
            return null;
        }
        float t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        return new Vec3(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
    }

    /** Length of (dx, dz) along the unit direction (nx, nz): their dot product. */
    public static float projectLength(float nx, float nz, float dx, float dz) {
        return nx * dx + nz * dz;
    }

    /** Angle of (x, y) in degrees, 0 to 360, counter-clockwise from the x axis. */
    public static float angleOf(float x, float y) {
        float a = (float) Math.toDegrees(Math.atan2(y, x));
        return a < 0.0F ? a + 360.0F : a;
    }

    /** Angle in degrees, 0 to 360, turning from direction 1 to direction 2. */
    public static float angleBetween(float x1, float z1, float x2, float z2) {
        float a = angleOf(x2, z2) - angleOf(x1, z1);
        return a < 0.0F ? a + 360.0F : a;
    }
}
