/*
 * Represents a one-time condition parsed from a tab-separated line holding a slot, text, priority,
 * tier and requirement and reward matrices. It stays ready until the shared GameState reports its
 * slot done, and tryStart() marks the slot done once the requirements matrix is met. parseMatrix()
 * is the matrix parser that the other entry types call as well.
 */
package app.model;

import app.core.GameState;
import ralrarex.android.util.StringUtil;

public final class Condition extends FlaggedEntry {
    private String text;
    public int[][] requirements;
    public int[][] rewards;
    private int priority;
    public int tier;
    public static String[] labels;
    private static GameState gameData;

    public Condition() {
    }

    public Condition(String raw) {
        if (gameData == null) gameData = GameState.getInstance();
        String[] parts = StringUtil.split(raw, "\t", true);
        slot = Integer.parseInt(parts[0]);
        text = parts[1];
        priority = Integer.parseInt(parts[2]);
        tier = Integer.parseInt(parts[3]);
        requirements = parseMatrix(parts[4]);
        rewards = parseMatrix(parts[5]);
    }

    // Parses "a,b&c,d" into rows split by '&' and columns split by ','
    public static int[][] parseMatrix(String s) {
        // Null or empty input gives a zero-row array rather than null. Rows may differ in length,
        // so "1,2&3" yields {{1,2},{3}}.
        int[][] result;
        if (s == null || s.length() == 0) {
            result = new int[0][];
        } else {
            String[] rows = StringUtil.split(s, "&", true);
            result = new int[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                String[] cols = StringUtil.split(rows[i], ",", true);
                result[i] = new int[cols.length];
                for (int j = 0; j < cols.length; j++) {
                    result[i][j] = Integer.parseInt(cols[j]);
                }
            }
        }
        return result;
    }

    @Override
    public final boolean isReady() {
        return !gameData.isDone(slot);
    }

    @Override
    public final boolean tryStart() {
        boolean ok = gameData.meetsRequirements(requirements);
        if (ok) gameData.markDone(slot, null, null);
        return ok;
    }
}
