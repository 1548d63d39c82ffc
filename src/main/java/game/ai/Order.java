package game.ai;

/**
 * One step of a unit's plan (walk to a point, wait, give a signal), or a planned arc of a racer.
 */
public class Order {
    /** Walk to (values[0], values[1]) at speed values[2]. */
    public static final int MOVE = 0;
    /** Stand still for values[0] frames. */
    public static final int STOP = 1;
    /** Walk to (values[0], values[1]) and go inside there. */
    public static final int ENTER = 2;
    /** Set the actionFlags bit values[0]. */
    public static final int SIGNAL = 3;
    /** An arc: centre (values[0], values[1]), radius values[2]. */
    public static final int ARC = 4;

    public int type;
    public float[] values;

    public Order(int type, float[] values) {
        this.type = type;
        this.values = values;
    }
}
