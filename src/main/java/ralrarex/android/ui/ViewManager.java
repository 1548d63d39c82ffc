package ralrarex.android.ui;

/**
 * Input state of the game: keys as masks (key n = 1 << n) and the soft-key commands. The UI thread
 * reports keys going down and up; the game thread latches the presses once a frame.
 */
public final class ViewManager {

    /** A view that can be marked for redrawing. */
    public interface Panel {
        void setDirty(boolean dirty);
    }

    /** Auto-repeat of a held key: first after 400 ms, then every 100 ms. */
    private static final long REPEAT_DELAY = 400L;
    private static final long REPEAT_RATE = 100L;

    private static ViewManager instance;

    /** Keys down now. */
    private int down;
    /** Presses since the last latch. */
    private int pending;
    /** Presses of this frame. */
    private int pressed;
    /** Auto-repeats of this frame. */
    private int repeat;
    private int pendingCommands;
    private int commands;
    /** Time of the next auto-repeat of each key. */
    private final long[] nextRepeat = new long[32];
    private boolean wide;

    public static synchronized ViewManager getInstance() {
        if (instance == null) {
            instance = new ViewManager();
        }
        return instance;
    }

    /** Forgets the presses of this frame, so a new screen does not see the key that opened it. */
    public synchronized void reset() {
        pressed = 0;
        repeat = 0;
        commands = 0;
    }

    /** Presses the keys in the mask, as a soft key does. */
    public void setFlags(int keys) {
        pressKey(keys);
    }

    /** Wide layout on or off. */
    public synchronized void setWide(boolean wide) {
        this.wide = wide;
    }

    /** The open panel view; the game opens none, so null. */
    public Panel getCurrentView() {
        return null;
    }

    /** Same as isPressed. */
    public boolean isFlagSet(int keys) {
        return isPressed(keys);
    }

    /** Keys down now or pressed this frame. */
    public synchronized int getKeys() {
        return down | pressed;
    }

    /** A key of the mask was pressed since the last frame. */
    public synchronized boolean isPressed(int keys) {
        return (pressed & keys) != 0;
    }

    /** Pressed, or held long enough to repeat this frame. */
    public synchronized boolean isHeld(int keys) {
        return ((pressed | repeat) & keys) != 0;
    }

    /** Down now or pressed this frame. */
    public synchronized boolean isKeyDown(int keys) {
        return ((down | pressed) & keys) != 0;
    }

    /** Presses keys for the next frame (a tap or the game itself). */
    public synchronized void pressKey(int keys) {
        pending |= keys;
    }

    /** Keys went down (UI thread). */
    public synchronized void keyDown(int keys) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 32; i++) {
            if ((keys & ~down & 1 << i) != 0) {
                nextRepeat[i] = now + REPEAT_DELAY;
            }
        }
        pending |= keys & ~down;
        down |= keys;
    }

    /** Keys went up (UI thread). */
    public synchronized void keyUp(int keys) {
        down &= ~keys;
    }

    /** Presses a soft-key command (2 back, 3 menu, 4 info, ...) for the next frame. */
    public synchronized void pressCommand(int command) {
        pendingCommands |= 1 << command;
    }

    /** The command was pressed since the last frame. */
    public synchronized boolean isCommandPressed(int command) {
        return (commands & 1 << command) != 0;
    }

    /** Start of a frame (game thread): the presses since the last one become this frame's. */
    public synchronized void latch() {
        long now = System.currentTimeMillis();
        pressed = pending;
        pending = 0;
        commands = pendingCommands;
        pendingCommands = 0;
        repeat = 0;
        for (int i = 0; i < 32; i++) {
            if ((down & 1 << i) != 0 && now >= nextRepeat[i]) {
                repeat |= 1 << i;
                nextRepeat[i] = now + REPEAT_RATE;
            }
        }
    }
}
