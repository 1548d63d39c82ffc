package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing surface: an Android Canvas over one Bitmap with one Paint.
 * Coordinates are shifted by the origin set with translate; text is drawn with its top at y.
 * Anchors: 2 centres on x, 4 puts the right edge at x, 0 (or none) the left edge.
 */
public class DrawCanvas {

    /** Text size of every text. */
    private static final float TEXT_SIZE = 12.0f;

    /** The Android canvas. */
    private Canvas canvas;
    /** The bitmap drawn on. */
    private Bitmap bitmap;
    /** The one paint. */
    private Paint paint;
    /** Alpha applied to every colour (255 unless setAlpha or setBlend changed it). */
    private int alpha;
    /** Origin added to every coordinate. */
    private int originX;
    private int originY;

    /** Canvas drawing into the given bitmap. */
    public DrawCanvas(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(0xFF000000);
        resetPaint();
    }

    /** Opaque ARGB colour. */
    public static int rgb(int r, int g, int b) {
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Same as rgb. */
    public static int makeColor(int r, int g, int b) {
        return rgb(r, g, b);
    }

    /** Sets the colour; the alpha set by setAlpha or setBlend is kept. */
    public void setColor(int rgb) {
        paint.setColor(rgb);
        paint.setAlpha(alpha);
    }

    public void setColorRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    /** Same as setColorRgb. */
    public void setColor(int r, int g, int b) {
        setColorRgb(r, g, b);
    }

    /** Same as setColorRgb. */
    public void setRgb(int r, int g, int b) {
        setColorRgb(r, g, b);
    }

    /** Line style of a separator: its colour. */
    public void setPen(int rgb) {
        setColor(rgb);
    }

    /** Mode 1 draws with alpha a, any other mode opaque. */
    public void setAlpha(int mode, int a) {
        alpha = mode == 1 ? a : 255;
        paint.setAlpha(alpha);
    }

    /**
     * Mode 0 is normal opaque drawing. Mode 1 draws with alpha src, and adds the colour to the
     * pixels when dst is 255.
     */
    public void setBlend(int mode, int src, int dst) {
        if (mode == 1) {
            setAlpha(1, src);
            paint.setXfermode(dst == 255 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
        } else
            resetPaint();
    }

    /** Back to opaque normal drawing. */
    public void resetPaint() {
        alpha = 255;
        paint.setAlpha(255);
        paint.setXfermode(null);
    }

    public void fillRect(float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(originX + x, originY + y, originX + x + w, originY + y + h, paint);
    }

    /** One-pixel outline covering x..x+w and y..y+h. */
    public void drawRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        float left = originX + x + 0.5f;
        float top = originY + y + 0.5f;
        canvas.drawRect(left, top, left + w, top + h, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** One-pixel line. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStrokeWidth(1.0f);
        canvas.drawLine(originX + x1 + 0.5f, originY + y1 + 0.5f, originX + x2 + 0.5f, originY + y2 + 0.5f, paint);
    }

    public void drawString(String s, float x, float y) {
        drawString(s, x, y, 0);
    }

    /** Text with its top at y, placed on x by the anchor. */
    public void drawString(String s, float x, float y, int anchor) {
        if ((anchor & 4) != 0)
            x -= paint.measureText(s);
        else if ((anchor & 2) != 0)
            x -= paint.measureText(s) / 2;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(s, originX + x, originY + y - paint.ascent(), paint);
    }

    /** Same as drawString. */
    public void drawText(String s, float x, float y) {
        drawString(s, x, y);
    }

    /**
     * A colour (alpha bits set, as rgb gives) draws the text in that colour, edged by one pixel in
     * the current colour; any other value is an anchor, as drawString.
     */
    public void drawText(String s, float x, float y, int color) {
        if ((color & 0xFF000000) == 0) {
            drawString(s, x, y, color);
            return;
        }
        drawString(s, x - 1, y);
        drawString(s, x + 1, y);
        drawString(s, x, y - 1);
        drawString(s, x, y + 1);
        int edge = paint.getColor();
        setColor(color);
        drawString(s, x, y);
        setColor(edge);
    }

    /** Text in a style; every style draws like drawString. */
    public void drawText(DateFormatter style, String s, int x, int y) {
        drawString(s, x, y);
    }

    /** Metrics of the text drawn by this canvas. */
    public FontMetrics getFontMetrics() {
        return new FontMetrics(paint);
    }

    /** Same as getFontMetrics. */
    public FontMetrics getFont() {
        return getFontMetrics();
    }

    /** Same as drawString with an anchor. */
    public void drawNumberAt(String s, float x, float y, int anchor) {
        drawString(s, x, y, anchor);
    }

    /** Saves the state and narrows the clip to the rectangle; restore undoes it. */
    public void clipRect(float x, float y, float w, float h) {
        canvas.save();
        canvas.clipRect(originX + x, originY + y, originX + x + w, originY + y + h);
    }

    /** Same as clipRect. */
    public void setClip(float x, float y, float w, float h) {
        clipRect(x, y, w, h);
    }

    /** Undoes the last clipRect. */
    public void restore() {
        if (canvas.getSaveCount() > 1)
            canvas.restore();
    }

    /** Same as restore. */
    public void resetClip() {
        restore();
    }

    /** Same as restore. */
    public void restoreClip() {
        restore();
    }

    /** Same as restore. */
    public void clipEnd() {
        restore();
    }

    /** Sets the origin (not added to the old one); translate(0, 0) removes it. */
    public void translate(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Same as translate. */
    public void setOrigin(int x, int y) {
        translate(x, y);
    }

    /** Removes every clip and the origin, and resets the paint. */
    public void reset() {
        canvas.restoreToCount(1);
        originX = 0;
        originY = 0;
        resetPaint();
    }

    /** Copies the w x h area at (sx, sy) of src to (dx, dy). */
    public void drawBitmap(Offscreen src, float dx, float dy, int sx, int sy, int w, int h) {
        canvas.drawBitmap(src.getBitmap(), new Rect(sx, sy, sx + w, sy + h),
                new RectF(originX + dx, originY + dy, originX + dx + w, originY + dy + h), paint);
    }

    /** Scales the sw x sh area at (sx, sy) of src into the dw x dh area at (dx, dy). */
    public void drawBitmap(Offscreen src, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
        canvas.drawBitmap(src.getBitmap(), new Rect(sx, sy, sx + sw, sy + sh),
                new RectF(originX + dx, originY + dy, originX + dx + dw, originY + dy + dh), paint);
    }

    /** Draws an image scaled to w x h at (x, y). */
    public void drawImage(Bitmap image, float x, float y, float w, float h) {
        canvas.drawBitmap(image, null, new RectF(originX + x, originY + y, originX + x + w, originY + y + h), paint);
    }

    /** Makes the w x h area at (x, y) transparent. */
    public void clearRect(float x, float y, float w, float h) {
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(originX + x, originY + y, originX + x + w, originY + y + h, clear);
    }

    /** Moves the w x h area at (sx, sy) of this bitmap by (dx, dy); an empty area moves nothing. */
    public void copyRegion(int sx, int sy, int w, int h, int dx, int dy) {
        if (w <= 0 || h <= 0)
            return;
        Bitmap part = Bitmap.createBitmap(bitmap, originX + sx, originY + sy, w, h);
        Paint copy = new Paint();
        copy.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawBitmap(part, originX + sx + dx, originY + sy + dy, copy);
        part.recycle();
    }

    /** Drops the canvas and the paint; the bitmap belongs to its owner. */
    public void dispose() {
        canvas = null;
        paint = null;
    }

    /** Same as dispose. */
    public void release() {
        dispose();
    }

    /** Fills a box in the colour 0xRRGGBB, keeping the current colour. */
    void fillBox(float x, float y, float w, float h, int rgb) {
        int old = paint.getColor();
        setColor(0xFF000000 | rgb);
        fillRect(x, y, w, h);
        setColor(old);
    }

    /** A word centred in the w x h box at (x, y), in the colour 0xRRGGBB, keeping the current colour. */
    void drawWord(String s, float x, float y, float w, float h, int rgb) {
        int old = paint.getColor();
        setColor(0xFF000000 | rgb);
        drawString(s, x + w / 2, y + (h - (paint.descent() - paint.ascent())) / 2, 2);
        setColor(old);
    }
}
