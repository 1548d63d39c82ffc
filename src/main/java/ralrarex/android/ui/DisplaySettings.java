package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The game's display: logical size (the shorter side is 240), background colour and the last
 * frame shown. The game paints in logical pixels; the view scales the frame to its size.
 */
public final class DisplaySettings {

    private static DisplaySettings instance;

    private IApplication application;
    private int backgroundColor = 0xFF000000;
    private int width = 240;
    private int height = 240;
    /** View pixels per logical pixel. */
    private float scale = 1f;
    /** The view that shows the frames. */
    private View view;
    /** Copy of the last frame presented. */
    private Bitmap front;

    public static synchronized DisplaySettings getInstance() {
        if (instance == null) {
            instance = new DisplaySettings();
        }
        return instance;
    }

    /** Colour of the screen around and under what the scenes paint. */
    public void setBackgroundColor(int argb) {
        backgroundColor = argb;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplication(IApplication application) {
        this.application = application;
    }

    /** Keys held or pressed this frame (same bits as the key masks). */
    public int getFlags() {
        return ViewManager.getInstance().getKeys();
    }

    /** Orientation setting: -1 lets the screen turn freely, anything else restores the default. */
    public static void setOrientation(int value) {
        IApplication a = getInstance().application;
        a.setMode(value == -1 ? -1 : a.getDefaultMode());
    }

    /** Takes the view size in pixels: scale = shorter side / 240. */
    public synchronized void setSize(int viewWidth, int viewHeight) {
        scale = Math.min(viewWidth, viewHeight) / 240f;
        width = Math.round(viewWidth / scale);
        height = Math.round(viewHeight / scale);
    }

    /** Logical width. */
    public synchronized int getWidth() {
        return width;
    }

    /** Logical height. */
    public synchronized int getHeight() {
        return height;
    }

    public synchronized float getScale() {
        return scale;
    }

    void setView(View view) {
        this.view = view;
    }

    /** Copies a finished frame to the front buffer and asks the view to draw it (game thread). */
    public void present(Bitmap frame) {
        synchronized (this) {
            if (front == null || front.getWidth() != frame.getWidth() || front.getHeight() != frame.getHeight()) {
                front = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            }
            new Canvas(front).drawBitmap(frame, 0f, 0f, null);
        }
        View v = view;
        if (v != null) {
            v.postInvalidate();
        }
    }

    /** A copy of the last frame presented, or null before the first (for tests and run scripts). */
    public synchronized Bitmap snapshot() {
        return front == null ? null : front.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Draws the last frame scaled to the view (UI thread). */
    synchronized void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (front != null) {
            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawBitmap(front, 0f, 0f, null);
            canvas.restore();
        }
    }
}
