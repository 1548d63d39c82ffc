package ralrarex.android.core;

/**
 * One input event for the top scene: a touch from the view or an event the game posts itself.
 */
public class InputEvent {

    /** Kind of the source of touch events. */
    public static final int TOUCH = 17;

    /** Finger down. */
    public static final int DOWN = 0;
    /** Finger up, sent before TAP with the last move as dx, dy (fling). */
    public static final int UP = 1;
    /** Finger up, sent after UP (tap). */
    public static final int TAP = 5;
    /** Finger moved by dx, dy since the previous event. */
    public static final int MOVE = 8;
    /** Zoom by wheel percent (pinch or mouse wheel). */
    public static final int ZOOM = 12;

    /** Where an event comes from. */
    public static final class Source {
        /** TOUCH for the touch screen, 0 for events the game posts. */
        public final int kind;

        public Source(int kind) {
            this.kind = kind;
        }
    }

    /** Source of all touch events. */
    public static final Source TOUCH_SOURCE = new Source(TOUCH);
    /** Source of the events the game posts. */
    public static final Source APP_SOURCE = new Source(0);

    public Source source;
    public int action;
    /** Position in logical pixels. */
    public int x, y;
    /** Move since the previous touch event, in logical pixels. */
    public int dx, dy;
    /** Zoom step in percent. */
    public int wheel;
    /** Key code given to EventQueue.post. */
    public int key;
    /** Payload set by the poster. */
    public Object data;

    public InputEvent(Source source, int action, int x, int y) {
        this.source = source;
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
