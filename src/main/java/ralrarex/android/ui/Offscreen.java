package ralrarex.android.ui;

import android.graphics.Bitmap;

/**
 * An offscreen image: a Bitmap and the one DrawCanvas drawing into it.
 */
public class Offscreen {

    private Bitmap bitmap;
    private DrawCanvas canvas;

    private Offscreen(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new DrawCanvas(bitmap);
    }

    /** A w x h ARGB_8888 image. */
    public static Offscreen create(int w, int h) {
        return new Offscreen(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    /** A w x h image of the given pixel format; the flag has no use here. */
    public static Offscreen create(int w, int h, boolean flag, Bitmap.Config config) {
        return new Offscreen(Bitmap.createBitmap(w, h, config));
    }

    public DrawCanvas getCanvas() {
        return canvas;
    }

    /** Same as getCanvas. */
    public DrawCanvas canvas() {
        return getCanvas();
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    /** Same as getWidth. */
    public int width() {
        return getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Same as getHeight. */
    public int height() {
        return getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Clears every pixel to transparent (black without alpha). */
    public void clear() {
        bitmap.eraseColor(0);
    }

    public void recycle() {
        bitmap.recycle();
    }

    /** Same as recycle. */
    public void release() {
        recycle();
    }
}
