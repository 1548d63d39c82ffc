package ralrarex.android.ui;

import android.graphics.Bitmap;

/**
 * One row of a UiPanel: an animation of frames, each frame a list of parts.
 * A part is an int[8]: image index in images[0] (-1 none), kind (0 drawn, below 0 data only),
 * dx, dy, width, height, fill colour 0xRRGGBB used when the image is missing (-1 none), parameter.
 * A part may carry a word, drawn centred on it.
 */
public class Layer {

    /** Parts of each frame. */
    private int[][][] frames = new int[0][][];
    /** Word of each part, or null. */
    private String[][] words = new String[0][];
    /** Colour of each word. */
    private int[][] wordColors = new int[0][];
    /** Ticks each frame is shown. */
    int delay = 1;
    /** Current animation frame and the ticks spent on it. */
    private int current;
    private int ticks;
    /** 0 enabled, 1 disabled (drawn as nothing). */
    private int state;
    /** The images of the panel the row belongs to. */
    Bitmap[][] images;

    public Layer() {
    }

    public int getFrameCount() {
        return frames.length;
    }

    /** Same as getFrameCount. */
    public int getCount() {
        return getFrameCount();
    }

    /** Same as getFrameCount. */
    public int frameCount() {
        return getFrameCount();
    }

    /** Parts of frame f. */
    public int[][] getFrame(int f) {
        return frames[f];
    }

    /** Same as getFrame. */
    public int[][] getValues(int f) {
        return getFrame(f);
    }

    /** Same as getFrame. */
    public int[][] spritesFor(int f) {
        return getFrame(f);
    }

    /** Part k of frame f. */
    public int[] getFrame(int f, int k) {
        return frames[f][k];
    }

    /** Same as getFrame. */
    public int[] spriteAt(int f, int k) {
        return getFrame(f, k);
    }

    /** Bounds {dx, dy, width, height} of the drawn parts of frame f, relative to the draw point. */
    public int[] getBounds(int f) {
        int[][] parts = frames[f % frames.length];
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p[1] < 0)
                continue;
            left = Math.min(left, p[2]);
            top = Math.min(top, p[3]);
            right = Math.max(right, p[2] + p[4]);
            bottom = Math.max(bottom, p[3] + p[5]);
        }
        if (left > right)
            return new int[4];
        return new int[] { left, top, right - left, bottom - top };
    }

    /** Draws frame f (taken modulo the frame count) at (x, y) with the given images. */
    public void draw(DrawCanvas c, float x, float y, Bitmap[][] images, int f) {
        drawScaled(c, x, y, images, f, 1.0f, 1.0f, 0, 0, -1);
    }

    /** Draws part k of frame f (modulo the frame count) at (x, y); a missing part draws nothing. */
    public void drawPart(DrawCanvas c, float x, float y, Bitmap[][] images, int f, int k) {
        if (frames.length > 0 && k >= 0 && k < frames[f % frames.length].length)
            drawScaled(c, x, y, images, f, 1.0f, 1.0f, 0, 0, k);
    }

    /** Same as draw. */
    public void drawPart(DrawCanvas c, float x, float y, Bitmap[][] images, int f) {
        draw(c, x, y, images, f);
    }

    /** Draws the current animation frame. */
    public void draw(DrawCanvas c, float x, float y, Bitmap[][] images) {
        draw(c, x, y, images, current);
    }

    /**
     * Draws frame f with the row's own images, its bounds stretched to w x h from their top-left
     * corner at (x + dx, y + dy); -1 keeps the natural width or height.
     */
    public void drawSized(DrawCanvas c, float x, float y, int f, int w, int h) {
        if (frames.length == 0)
            return;
        int[] b = getBounds(f);
        float sx = w < 0 || b[2] == 0 ? 1.0f : w / (float) b[2];
        float sy = h < 0 || b[3] == 0 ? 1.0f : h / (float) b[3];
        drawScaled(c, x, y, images, f, sx, sy, b[0], b[1], -1);
    }

    /** Draws the parts (only part only, unless -1) scaled by (sx, sy) around the point (x + ox, y + oy). */
    private void drawScaled(DrawCanvas c, float x, float y, Bitmap[][] images, int f, float sx, float sy, int ox, int oy, int only) {
        if (state == 1 || frames.length == 0)
            return;
        f %= frames.length;
        int[][] parts = frames[f];
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p[1] < 0 || only != -1 && i != only)
                continue;
            float px = x + ox + (p[2] - ox) * sx;
            float py = y + oy + (p[3] - oy) * sy;
            float pw = p[4] * sx;
            float ph = p[5] * sy;
            Bitmap image = null;
            if (p[0] >= 0 && images != null && images.length > 0 && images[0] != null && p[0] < images[0].length)
                image = images[0][p[0]];
            if (image != null)
                c.drawImage(image, px, py, pw, ph);
            else if (p[6] != -1)
                c.fillBox(px, py, pw, ph, p[6]);
            if (words[f][i] != null)
                c.drawWord(words[f][i], px, py, pw, ph, wordColors[f][i]);
        }
    }

    /** Advances the animation by one tick. */
    public void tick() {
        if (frames.length == 0)
            return;
        if (++ticks >= delay) {
            ticks = 0;
            current = (current + 1) % frames.length;
        }
    }

    /** Restarts the animation. */
    public void refresh() {
        current = 0;
        ticks = 0;
    }

    /** 0 enabled, 1 disabled. */
    public void setState(int s) {
        state = s;
    }

    /** Makes the row at least count frames long. */
    void ensureFrames(int count) {
        if (frames.length >= count)
            return;
        int[][][] f = new int[count][][];
        String[][] w = new String[count][];
        int[][] wc = new int[count][];
        for (int i = 0; i < count; i++) {
            f[i] = i < frames.length ? frames[i] : new int[0][];
            w[i] = i < frames.length ? words[i] : new String[0];
            wc[i] = i < frames.length ? wordColors[i] : new int[0];
        }
        frames = f;
        words = w;
        wordColors = wc;
    }

    /** Appends a part (with an optional word) to frame f. */
    void addPart(int f, int[] part, String word, int wordColor) {
        ensureFrames(f + 1);
        int n = frames[f].length;
        int[][] parts = new int[n + 1][];
        String[] w = new String[n + 1];
        int[] wc = new int[n + 1];
        System.arraycopy(frames[f], 0, parts, 0, n);
        System.arraycopy(words[f], 0, w, 0, n);
        System.arraycopy(wordColors[f], 0, wc, 0, n);
        parts[n] = part;
        w[n] = word;
        wc[n] = wordColor;
        frames[f] = parts;
        words[f] = w;
        wordColors[f] = wc;
    }
}
