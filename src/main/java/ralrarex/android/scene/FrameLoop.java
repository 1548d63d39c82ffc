package ralrarex.android.scene;

import java.util.Vector;

import android.graphics.Bitmap;

import ralrarex.android.clock.FrameClock;
import ralrarex.android.ui.DisplaySettings;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.UiSystem;
import ralrarex.android.ui.ViewManager;

/**
 * The scene stack and the game loop: one runNext() is one frame. Only the top scene is updated;
 * all scenes are painted bottom to top into a logical-size bitmap, which is then shown.
 */
public abstract class FrameLoop implements FrameClock {

    /** The loop of the game (the last one made). */
    private static FrameLoop loop;

    /** Bottom to top. */
    private final Vector<Scene> scenes = new Vector<Scene>();
    /** The scene in onUpdate, else null. */
    private Scene updating;
    /** Top scene of the last frame. */
    private Scene lastTop;
    private boolean paused;
    private volatile boolean stopped;
    /** Back buffer in logical pixels. */
    private Bitmap back;

    protected FrameLoop() {
        loop = this;
    }

    /** The loop of the game. */
    public static FrameLoop getLoop() {
        return loop;
    }

    /** Starts over with the given scenes, the last one on top. */
    public void setup(Scene[] list) {
        clear();
        stopped = false;
        for (int i = 0; i < list.length; i++) {
            push(list[i]);
        }
    }

    /** Number of scenes on the stack. */
    public int pendingCount() {
        return scenes.size();
    }

    /** Puts a scene on top; it is created at the start of the next frame. */
    public boolean push(Scene scene) {
        scene.created = false;
        scene.finished = false;
        scenes.addElement(scene);
        return true;
    }

    /**
     * Drops every scene without its onPause: Main's crash path clears the stack for the send form,
     * and the map's onPause would end the program before that form shows.
     */
    public void clear() {
        scenes.removeAllElements();
    }

    /** Takes a scene off the stack, then pauses it if it was created. */
    private void remove(Scene scene) {
        if (scenes.removeElement(scene) && scene.created) {
            scene.onPause();
        }
    }

    /** Text of scene i (its toString()), for error logs. */
    public String getMessage(int i) {
        return String.valueOf(scenes.elementAt(i));
    }

    /** The top scene, or null. */
    public Scene getCurrentScene() {
        synchronized (scenes) {
            return scenes.isEmpty() ? null : scenes.lastElement();
        }
    }

    /** Position of a scene on the stack, or -1. */
    public int indexOf(Object scene) {
        return scenes.indexOf(scene);
    }

    /** Asks for a full repaint; every frame already repaints the whole screen. */
    public void refresh() {
    }

    /** True while a scene pushed by the scene being updated is still above it. */
    public boolean update() {
        int i = scenes.indexOf(updating);
        return i != -1 && i < scenes.size() - 1;
    }

    /** Replaces the scene being updated (or the top) with the given one. */
    public void switchTo(Scene scene) {
        remove(updating != null ? updating : getCurrentScene());
        push(scene);
    }

    /** Removes the top scene unless it is the one being updated. */
    public void closeTop() {
        Scene top = getCurrentScene();
        if (top != null && top != updating) {
            remove(top);
        }
    }

    /** Removes every scene above the given one, so it is updated again. */
    public void attach(Scene scene) {
        int i = scenes.indexOf(scene);
        while (i != -1 && scenes.size() > i + 1) {
            remove(getCurrentScene());
        }
    }

    /** Called by a scene when a sequence it ran is over; nothing to do. */
    public void onFinished(Scene scene) {
    }

    /** Blocks the loop before its next frame. */
    @Override
    public synchronized void onPause() {
        paused = true;
    }

    /** Lets the loop run again. */
    @Override
    public synchronized void onResume() {
        paused = false;
        notifyAll();
    }

    /** Ends the loop: the next frame removes every scene. Any thread. */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /** One frame: wait while paused, create new scenes, note a new top, then onTick(). */
    public void runNext() {
        synchronized (this) {
            while (paused && !stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    stopped = true;
                }
            }
        }
        if (stopped) {
            // The program ends: every scene is taken off with its onPause (the map saves its game).
            Scene top;
            while ((top = getCurrentScene()) != null) {
                remove(top);
            }
            return;
        }
        Scene scene;
        while ((scene = firstNew()) != null) {
            scene.created = true;
            if (!scene.onCreate()) {
                remove(scene);
            }
        }
        Scene top = getCurrentScene();
        if (top == null) {
            return;
        }
        if (top != lastTop) {
            lastTop = top;
            onEnter();
        }
        onTick();
    }

    /** The lowest scene not created yet, or null. */
    private Scene firstNew() {
        Object[] list = scenes.toArray();
        for (int i = 0; i < list.length; i++) {
            if (!((Scene) list[i]).created) {
                return (Scene) list[i];
            }
        }
        return null;
    }

    /** Called when a new scene has come on top, before its frame. */
    protected void onEnter() {
    }

    /** Handles input, updates the top scene, then paints and shows all scenes. */
    protected void onTick() {
        UiSystem.getInstance().getEventQueue().poll();
        ViewManager.getInstance().latch();
        Object[] list = scenes.toArray();
        for (int i = list.length - 1; i >= 0; i--) {
            if (((Scene) list[i]).finished) {
                remove((Scene) list[i]);
            }
        }
        Scene top = getCurrentScene();
        if (top != null && top.created) {
            boolean alive;
            updating = top;
            try {
                alive = top.onUpdate();
            } finally {
                updating = null;
            }
            if (!alive || top.finished) {
                remove(top);
            }
        }
        paint();
    }

    /** Paints every created scene bottom to top on the background colour and shows the frame. */
    private void paint() {
        DisplaySettings display = DisplaySettings.getInstance();
        int w = display.getWidth();
        int h = display.getHeight();
        if (back == null || back.getWidth() != w || back.getHeight() != h) {
            back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        back.eraseColor(display.getBackgroundColor());
        Object[] list = scenes.toArray();
        for (int i = 0; i < list.length; i++) {
            Scene scene = (Scene) list[i];
            if (scene.created) {
                scene.onPaint(new DrawCanvas(back));
            }
        }
        display.present(back);
    }
}
