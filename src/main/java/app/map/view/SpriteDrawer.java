package app.map.view;

import app.map.Screen;
import ralrarex.android.paint.ButtonPainter;
import ralrarex.android.ui.DrawCanvas;

/**
 * Draws the interface frames by kind, as plain placeholder shapes, and is the game view that
 * knows the screen size.
 * Kinds: 1 page arrow, 3 card frame, 4 header band, 17 screen background; others draw nothing.
 */
public class SpriteDrawer {

    /** Arrow size. */
    private static final int ARROW_W = 8;
    private static final int ARROW_H = 12;

    public int getWidth() {
        return Screen.getWidth();
    }

    public int getHeight() {
        return Screen.getHeight();
    }

    /** Same as the eight-argument draw with no paint options. */
    public static void draw(DrawCanvas c, int kind, int x, int y, int w, int h, int flags) {
        draw(c, kind, x, y, w, h, flags, null);
    }

    /**
     * Kind 1: arrow with its top at y, a the image id, b the direction (3 left, 1 right), flags the
     * anchor (bit 2 centres on x, bit 4 puts the right edge at x). Kind 3: card frame in the a x b
     * box at (x, y), filled when flags has 0x100000 (a card) and only outlined for a list item
     * (0x20000). Kind 4: header band. Kind 17: background. The paint options are not used.
     */
    public static void draw(DrawCanvas c, int kind, int x, int y, int a, int b, int flags, ButtonPainter painter) {
        if (kind == 1) {
            if ((flags & 4) != 0)
                x -= ARROW_W;
            else if ((flags & 2) != 0)
                x -= ARROW_W / 2;
            c.setColorRgb(240, 140, 0);
            // Columns of a triangle pointing left (b 3) or right (b 1).
            for (int i = 0; i < ARROW_W; i++) {
                int half = (i + 1) * ARROW_H / (2 * ARROW_W);
                int column = b == 3 ? x + i : x + ARROW_W - 1 - i;
                c.fillRect(column, y + ARROW_H / 2 - half, 1, half * 2);
            }
        } else if (kind == 3) {
            if ((flags & 0x100000) != 0) {
                c.setColorRgb(250, 240, 215);
                c.fillRect(x, y, a, b);
            }
            c.setColorRgb(140, 100, 50);
            c.drawRect(x, y, a - 1, b - 1);
        } else if (kind == 4) {
            c.setColorRgb(30, 40, 110);
            c.fillRect(x, y, a, b);
        } else if (kind == 17) {
            c.setColorRgb(200, 170, 110);
            c.fillRect(x, y, a, b);
        }
    }
}
