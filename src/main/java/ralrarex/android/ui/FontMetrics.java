package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * Metrics of the text a DrawCanvas draws.
 */
public class FontMetrics {

    /** The paint the text is drawn with. */
    private Paint paint;

    public FontMetrics(Paint paint) {
        this.paint = paint;
    }

    /** Width of the text in whole pixels. */
    public int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }
}
