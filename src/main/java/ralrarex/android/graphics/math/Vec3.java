package ralrarex.android.graphics.math;

/**
 * 3-D float vector; map and track points use the x/z plane.
 */
public class Vec3 {

    public float x;
    public float y;
    public float z;

    /** The zero vector. */
    public Vec3() {
    }

    /** Point (x, 0, z) of the ground plane. */
    public Vec3(float x, float z) {
        this.x = x;
        this.z = z;
    }

    /** Sets all three components. */
    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Adds the given components. */
    public void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    /** Scales to length 1 in place; the zero vector stays as it is. */
    public void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 0.0F) {
            x /= len;
            y /= len;
            z /= len;
        }
    }
}
