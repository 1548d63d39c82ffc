package app.map;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ViewManager;

/**
 * The game's keys and drawing targets. Keys are masks: key n = 1 << n (LEFT 1<<16, UP 1<<17,
 * RIGHT 1<<18, DOWN 1<<19, SELECT 1<<20, "#" 1<<11); the state is kept by ViewManager.
 */
public final class GlCanvas {

    private GlCanvas() {
    }

    /** Keys down now or pressed this frame. */
    public static int getKeys() {
        return ViewManager.getInstance().getKeys();
    }

    /** A key of the mask was pressed since the last frame. */
    public static boolean isPressed(int keys) {
        return ViewManager.getInstance().isPressed(keys);
    }

    /** Same as isPressed. */
    public static boolean isKeyPressed(int keys) {
        return isPressed(keys);
    }

    /** Pressed, or held long enough to repeat this frame. */
    public static boolean isHeld(int keys) {
        return ViewManager.getInstance().isHeld(keys);
    }

    /** Down now or pressed this frame. */
    public static boolean isKeyDown(int keys) {
        return ViewManager.getInstance().isKeyDown(keys);
    }

    /** Presses keys for the next frame. */
    public static void pressKey(int keys) {
        ViewManager.getInstance().pressKey(keys);
    }

    /** The soft-key command was pressed since the last frame. */
    public static boolean isCommandPressed(int command) {
        return ViewManager.getInstance().isCommandPressed(command);
    }

    /** Readies the view for drawing; the view is ready once the Activity is created. */
    public static void prepare() {
    }

    /** Starts drawing to the view; frames are shown from the first one on. */
    public static void start() {
    }

    /** Puts text on the clipboard. */
    public static void copy(String text) {
        Activity activity = IApplication.getActivity();
        activity.runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        });
    }

    /** Starts drawing on an off-screen canvas; returns the canvas to draw with. */
    public static DrawCanvas beginCanvas(DrawCanvas canvas) {
        return canvas;
    }

    /** Ends drawing on an off-screen canvas; the pixels are already in its bitmap. */
    public static void endCanvas(DrawCanvas canvas) {
    }
}
