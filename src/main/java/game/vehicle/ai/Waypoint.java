package game.vehicle.ai;

import ralrarex.android.graphics.math.Vec3;

/**
 * A point of the racing line: the end of a straight or an arc around a bend.
 */
public class Waypoint {
    public Track track;
    /** The rail corner the line runs to, and the same corner on the other rail. */
    public Vec3 point;
    public Vec3 anchor;
    public Vec3 oppositePoint;
    /** Across the course, from the racing line to the other rail. */
    public Vec3 normal;
    public Vec3 inNormal;
    public Vec3 outNormal;
    public Vec3 prevNormal;
    public Vec3 nextNormal;
    /** Unit direction from the previous point. */
    public Vec3 direction;
    public Vec3 arcCenter;
    /** Unit direction from the anchor to the arc centre. */
    public Vec3 toCenter;
    public TrackPart part;
    public Edge prevEdge;
    public Edge nextEdge;
    /** Side of the course the other rail lies on, as Geometry.sideOf gives it. */
    public int side;
    public int heading;
    public boolean reversed;
    public float length;
    /** Distance along the racing line from the start of the lap. */
    public float startDistance;
    public float radius;
    /** Turn of the arc in degrees, -180..180. */
    public float angle;
    public float diameter;

    public Waypoint(Track track) {
        this.track = track;
    }
}
