package app.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.PacketIO;

/**
 * The fields of a race, one row per round, kept with the race in the save.
 */
public final class Snapshot {
    public SnapshotRow[] rows = new SnapshotRow[0];

    /** Fills the first round still without a field, or appends one when every round has a field. */
    public void addRow(SnapshotRow row) {
        for (int i = 0; i < rows.length; i++)
            if (rows[i] == null || rows[i].entries.length == 0) {
                rows[i] = row;
                return;
            }
        SnapshotRow[] grown = new SnapshotRow[rows.length + 1];
        System.arraycopy(rows, 0, grown, 0, rows.length);
        grown[rows.length] = row;
        rows = grown;
    }

    /** Reads what save wrote: the row count, then per row its entry count and three ints an entry. */
    public void load(InputStream in) {
        rows = new SnapshotRow[PacketIO.readShort(in)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new SnapshotRow();
            rows[i].entries = new int[PacketIO.readShort(in)][3];
            for (int j = 0; j < rows[i].entries.length; j++)
                for (int k = 0; k < 3; k++)
                    rows[i].entries[j][k] = PacketIO.readInt(in);
        }
    }

    public void save(OutputStream out) throws IOException {
        PacketIO.writeShort(out, (short) rows.length);
        for (int i = 0; i < rows.length; i++) {
            PacketIO.writeShort(out, (short) rows[i].entries.length);
            for (int j = 0; j < rows[i].entries.length; j++)
                for (int k = 0; k < 3; k++)
                    PacketIO.writeInt(out, rows[i].entries[j][k]);
        }
    }
}
