package game.vehicle.ai;

import game.ai.Unit;

/**
 * A piece of a race course: a straight (Edge) or a bend (Curve) between two straights.
 */
public abstract class TrackPart {
    /** The course the part belongs to. */
    public Track track;
    /** Position in Track.parts. */
    public int index;

    protected TrackPart(Track track) {
        this.track = track;
        // The course whose parts were built last is the one the racers run on
        Unit.track = track;
    }

    /** 0 for a straight, 1 for a bend. */
    public abstract int getKind();
}
