package app.data;

/**
 * The field of one round of a race: rows {candidate index, 0, 0}.
 */
public final class SnapshotRow {
    public int[][] entries = new int[0][];
}
