package game.vehicle.ai;

import ralrarex.android.graphics.math.Vec3;

/**
 * A straight of the course, between the same corners of the inner and the outer rail.
 */
public class Edge extends TrackPart {
    /** Start and end of the straight on the rail read first and on the other one. */
    public Vec3[] leftLine;
    public Vec3[] rightLine;
    /** Unit direction along the straight. */
    public Vec3 tangent = new Vec3();
    /** Unit direction across the straight, from the left rail towards the right one. */
    public Vec3 normal = new Vec3();
    public float width;
    /** Length of the shorter rail. */
    public float length;
    /** Heading in 16 sectors. */
    public int direction;

    public Edge(Track track) {
        super(track);
    }

    public int getKind() {
        return 0;
    }
}
