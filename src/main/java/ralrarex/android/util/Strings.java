package ralrarex.android.util;

import java.util.HashMap;

/**
 * Display texts: source text to the text shown, from text.txt.
 */
public final class Strings {

    /** Source text to display text. */
    private static HashMap<String, String> texts = new HashMap<String, String>();
    /** The rows of softkey.txt. */
    private static String[][] softkeys;
    /** Native units and text. */
    private static boolean localUnit = true;
    /** The alternative mode. */
    private static boolean altMode = false;

    private Strings() {
    }

    /** Display text of a source text; the source text itself when it has no row. */
    public static String translate(String text) {
        String found = texts.get(text);
        return found != null ? found : text;
    }

    /** Same as translate. */
    public static String get(String text) {
        return translate(text);
    }

    /** Same as translate. */
    public static String getText(String text) {
        return translate(text);
    }

    /** Same as translate. */
    public static String localize(String text) {
        return translate(text);
    }

    /** Takes the rows {source, display} of text.txt. */
    public static void setTexts(String[][] rows) {
        HashMap<String, String> table = new HashMap<String, String>();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length >= 2) {
                table.put(rows[i][0], rows[i][1]);
            }
        }
        texts = table;
    }

    /** Keeps the rows of softkey.txt. */
    public static void setSoftkeys(String[][] rows) {
        softkeys = rows;
    }

    /** Whether native units and text are shown. */
    public static boolean isLocalUnit() {
        return localUnit;
    }

    /** Same as isLocalUnit. */
    public static boolean isJapanese() {
        return isLocalUnit();
    }

    public static boolean isAltMode() {
        return altMode;
    }
}
