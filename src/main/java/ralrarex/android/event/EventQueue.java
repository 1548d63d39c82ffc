package ralrarex.android.event;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import ralrarex.android.core.InputEvent;
import ralrarex.android.scene.FrameLoop;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.UiSystem;
import ralrarex.android.ui.ViewManager;

/**
 * Input events on their way from the UI thread to the game thread. The game thread polls them
 * and hands each one to the top scene.
 */
public final class EventQueue {

    private final ConcurrentLinkedQueue<InputEvent> queue = new ConcurrentLinkedQueue<InputEvent>();
    /** True from a touch DOWN until its UP. */
    private static volatile boolean pointerDown;
    /** Sees every touch event before the scene does. */
    private static Consumer<InputEvent> touchHook;

    /** Queues an event; any thread. */
    public void offer(InputEvent event) {
        queue.add(event);
    }

    /** Dispatches every queued event (game thread). */
    public void poll() {
        InputEvent event;
        while ((event = queue.poll()) != null) {
            dispatch(event);
        }
    }

    /**
     * A touch moves the pointer, then goes to the top scene. When the scene leaves a tap to the
     * default handling (handleEvent returns true), the code its hitTest gives is pressed as keys.
     */
    private void dispatch(InputEvent event) {
        boolean touch = event.source.kind == InputEvent.TOUCH;
        if (touch) {
            if (event.action == InputEvent.DOWN) {
                pointerDown = true;
            } else if (event.action == InputEvent.UP) {
                pointerDown = false;
            }
            Consumer<InputEvent> hook = touchHook;
            if (hook != null) {
                hook.accept(event);
            }
        }
        FrameLoop loop = FrameLoop.getLoop();
        Scene top = loop == null ? null : loop.getCurrentScene();
        if (top == null) {
            return;
        }
        if (top.handleEvent(event) && touch && event.action == InputEvent.TAP) {
            int code = top.hitTest(event.x, event.y);
            if (code != 0) {
                ViewManager.getInstance().pressKey(code);
            }
        }
    }

    /** Queues an event of the game (source kind 0 when src is null) and returns it. */
    public static InputEvent post(int action, int x, int y, int key, InputEvent.Source src) {
        InputEvent event = new InputEvent(src == null ? InputEvent.APP_SOURCE : src, action, x, y);
        event.key = key;
        UiSystem.getInstance().getEventQueue().offer(event);
        return event;
    }

    /** True while a finger is on the screen. */
    public static boolean isPointerDown() {
        return pointerDown;
    }

    /** Sets the hook that sees every touch event first (app.map.Screen keeps the pointer there). */
    public static void setTouchHook(Consumer<InputEvent> hook) {
        touchHook = hook;
    }
}
