package app.map;

import ralrarex.android.core.InputEvent;
import ralrarex.android.event.EventQueue;
import ralrarex.android.ui.DisplaySettings;

/**
 * The game's view of the display: logical size and the pointer.
 */
public final class Screen {

    /** Last touch position in logical pixels. */
    public static int mouseX, mouseY;

    static {
        // The event queue hands each touch to this hook before the top scene sees it.
        EventQueue.setTouchHook(e -> {
            mouseX = e.x;
            mouseY = e.y;
        });
    }

    /** Loaded with the other classes at boot. */
    public static class Overlay {
    }

    private Screen() {
    }

    /** Logical width (240 or more). */
    public static int getWidth() {
        return DisplaySettings.getInstance().getWidth();
    }

    /** Logical height (240 or more). */
    public static int getHeight() {
        return DisplaySettings.getInstance().getHeight();
    }

    /** Left edge of the centred 240-wide area. */
    public static int getMargin() {
        return (getWidth() - 240) / 2;
    }

    /** True while an input of this source kind is down: 17 = a finger on the screen. */
    public static boolean hasFlag(int kind) {
        return kind == InputEvent.TOUCH && EventQueue.isPointerDown();
    }
}
