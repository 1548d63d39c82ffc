package game.vehicle.ai;

import ralrarex.android.graphics.math.Vec3;

/**
 * A bend of the course: the corner where one straight turns into the next.
 */
public class Curve extends TrackPart {
    /** Headings (16 sectors) of the straight before and after the bend. */
    public int fromDirection;
    public int toDirection;
    /** Turn in sectors, -7..8; above 0 the course turns left as seen on the screen. */
    public int turn;
    /** The corner on the left and on the right rail. */
    public Vec3 leftPoint = new Vec3();
    public Vec3 rightPoint = new Vec3();
    public Vec3 inTangent;
    public Vec3 outTangent;
    /** Unit direction halfway between inTangent and outTangent. */
    public Vec3 center;

    public Curve(Track track) {
        super(track);
    }

    public int getKind() {
        return 1;
    }

    /**
     * True when the inside of the bend is the right rail, so the racing line takes that rail's
     * corner. A left turn keeps the left rail inside unless the rails are mirrored on the screen.
     */
    public boolean isReversed() {
        return (this.turn < 0) != this.track.mirrored;
    }
}
