package ralrarex.android.ui;

/**
 * A text style given as a spec string such as "10,,+2"; DrawCanvas.drawText takes it.
 */
public class DateFormatter {

    /** The spec string. */
    public final String spec;

    private DateFormatter(String spec) {
        this.spec = spec;
    }

    /** Style of a spec string. */
    public static DateFormatter of(String spec) {
        return new DateFormatter(spec);
    }

    /** Same as of. */
    public static DateFormatter format(String spec) {
        return of(spec);
    }
}
