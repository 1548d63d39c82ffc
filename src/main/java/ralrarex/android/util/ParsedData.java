package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Summary header of a game save slot: int year, int month, int third part, long money, string
 * title, as PacketIO writes them.
 */
public class ParsedData {

    /** Year, month and third part. */
    public int[] dates = new int[3];
    /** Money. */
    public long[] money = new long[1];
    /** Title. */
    public String[] titles = new String[1];
    /** Same array as dates. */
    public int[] values = dates;
    /** Same array as money. */
    public long[] numbers = money;
    /** Same array as titles. */
    public String[] texts = titles;

    /** The five tables are accepted and not used. */
    public ParsedData(Object a, Object b, Object c, Object d, Object e) {
    }

    /** Reads the header; short or empty data throws IoException. */
    public void parse(byte[] data) {
        InputStream in = new ByteArrayInputStream(data);
        dates[0] = PacketIO.readInt(in);
        dates[1] = PacketIO.readInt(in);
        dates[2] = PacketIO.readInt(in);
        money[0] = PacketIO.readLong(in);
        titles[0] = PacketIO.readString(in);
    }
}
