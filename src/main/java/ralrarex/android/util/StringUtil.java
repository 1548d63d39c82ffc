package ralrarex.android.util;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Splitting, replacing and padding of text.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Fields of s between the separators, empty ones included; trim trims each field. An empty s
     * gives no field.
     */
    public static String[] split(String s, String separator, boolean trim) {
        if (s.length() == 0) {
            return new String[0];
        }
        Vector<String> fields = new Vector<String>();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) != -1) {
            fields.addElement(s.substring(start, end));
            start = end + separator.length();
        }
        fields.addElement(s.substring(start));
        String[] result = new String[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = trim ? fields.elementAt(i).trim() : fields.elementAt(i);
        }
        return result;
    }

    /** split without trimming. */
    public static String[] split(String s, String separator) {
        return split(s, separator, false);
    }

    /**
     * Lines of a UTF-8 file of the archive, without line ends and without empty lines; null if the
     * file is missing.
     */
    public static String[] readLines(ResourceArchive archive, String name) {
        byte[] data = archive.readFile(name);
        if (data == null) {
            return null;
        }
        String[] lines = split(new String(data, Charset.forName("UTF-8")), "\n");
        Vector<String> kept = new Vector<String>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
            if (line.length() > 0) {
                kept.addElement(line);
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    /** s with every from replaced by to. */
    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    /** s padded on the left with c to width characters. */
    public static String pad(String s, int width, char c) {
        while (s.length() < width) {
            s = c + s;
        }
        return s;
    }

    /** s padded on the left with c to 2 characters. */
    public static String pad(String s, char c) {
        return pad(s, 2, c);
    }

    /** Same as pad(s, c). */
    public static String padLeft(String s, char c) {
        return pad(s, c);
    }

    /** The template with each &lt;n&gt; replaced by the tab-separated field n of args. */
    public static String format(String template, String args) {
        String[] fields = split(args, "\t");
        for (int i = 0; i < fields.length; i++) {
            template = replace(template, "<" + i + ">", fields[i]);
        }
        return template;
    }
}
