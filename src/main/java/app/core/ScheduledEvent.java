package app.core;

import java.util.Vector;

/**
 * A group of characters due on the ranch map at a time of day: kind 0 walk in from a map edge,
 * kind 1 arrive in a vehicle.
 */
public final class ScheduledEvent {
    /** 0 walk in, 1 vehicle. */
    public int kind;
    /** Second of the day it is due. */
    public int time;
    /** Set once its time has passed. */
    public boolean fired;
    /** Integer indices of the characters. */
    public Vector indices = new Vector();
}
