package ralrarex.android.paint;

/**
 * Paint options handed to SpriteDrawer: a preset id, a scale in percent and an extra rectangle.
 * The placeholder frames drawn now do not use them.
 */
public class ButtonPainter {

    /** Preset id (0 the default). */
    private final int id;
    /** Scale in percent. */
    private final int scale;
    /** Extra rectangle x, y, w, h, or null. */
    private final int[] rect;

    private ButtonPainter(int id, int scale, int[] rect) {
        this.id = id;
        this.scale = scale;
        this.rect = rect;
    }

    /** The preset of an id. */
    public static ButtonPainter get(int id) {
        return new ButtonPainter(id, 100, null);
    }

    public static ButtonPainter getDefault() {
        return get(0);
    }

    /** A copy scaled to percent. */
    public ButtonPainter scaled(int percent) {
        return new ButtonPainter(id, percent, rect);
    }

    /** A copy with the rectangle x, y, w, h. */
    public ButtonPainter buildRect(int x, int y, int w, int h) {
        return new ButtonPainter(id, scale, new int[] { x, y, w, h });
    }
}
