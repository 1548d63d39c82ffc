package ralrarex.android.scene;

import ralrarex.android.core.InputEvent;
import ralrarex.android.ui.DrawCanvas;

/**
 * One screen on the FrameLoop stack. The loop creates it once, updates it every frame while it is
 * on top, paints it every frame under the scenes above it and pauses it once when it leaves.
 */
public abstract class Scene {

    /** Key mask of SELECT, pressed by a tap on a scene with no hot spots of its own. */
    private static final int SELECT = 1048576;

    private final int type;
    /** Set once onCreate has run. */
    boolean created;
    /** Set by finish(); the loop removes the scene. */
    boolean finished;
    /** Commands of the left (MENU) and right (BACK) soft keys while this scene is on top; 0 = none. */
    public int softLeft, softRight = 2;

    protected Scene(int type) {
        this.type = type;
    }

    /** Kind of scene given to the constructor (5 = task). */
    public final int getType() {
        return type;
    }

    /** Builds the scene's resources when it is added. */
    public boolean onCreate() {
        return true;
    }

    /** One frame while on top; false ends the scene. */
    public boolean onUpdate() {
        return true;
    }

    /** Paints the scene; all scenes are painted bottom to top every frame. */
    public void onPaint(DrawCanvas canvas) {
    }

    /** Releases the scene's resources when it leaves the stack. */
    public boolean onPause() {
        return true;
    }

    /** Handles an input event; true leaves it to the default handling. */
    public boolean handleEvent(InputEvent event) {
        return true;
    }

    /** Keys a tap at (x, y) presses; 0 = no hot spot. The whole scene is SELECT. */
    public int hitTest(int x, int y) {
        return SELECT;
    }

    /** Applies a setting; the high 16 bits of key pick it. Below them, the pair binds the soft keys. */
    public void applySetting(int key, int value) {
        if ((key & ~0xffff) == 0) {
            softLeft = key;
            softRight = value;
        }
    }

    /** Value of a setting. */
    public int getStatusValue(int key, int fallback) {
        return 0;
    }

    /** Marks the scene finished, so the loop removes it; returns false for onUpdate. */
    public boolean finish() {
        finished = true;
        return false;
    }

    /** Same as finish(). */
    protected final boolean exit() {
        return finish();
    }

    /** Opens a task scene over this one. */
    public boolean runActionKey(Scene task) {
        return FrameLoop.getLoop().push(task);
    }
}
