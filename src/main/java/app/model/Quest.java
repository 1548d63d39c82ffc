/*
 * Models a quest parsed from a 12-column tab-separated line, with a state of 0, which isReady()
 * reports, or 1, and a completed flag set on the first change from 0 to 1. refresh() rebuilds that
 * pair and treats flag 1 as already at state 1; load() and save() persist just those two values.
 * tryStart() checks prerequisites, and complete() grants rewardTable under the quest name.
 * getTierData() and indexOf() map a type id to a requirement row through typeIds or altTypeIds,
 * depending on whether type is 0.
 */
package app.model;

import app.core.ArrayUtil;
import app.core.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

public final class Quest extends FlaggedEntry {
    private static GameState gameData;
    public String name;
    private int[][] prerequisites;
    public int[][] rewardTable;
    public int[][] requirements;
    public int type;
    public int rank;
    public int cost;
    public int duration;
    public int priority;
    public int bonus;
    public int state;
    private String label;
    private boolean completed;
    public static final int[] typeIds = {1, 2, 3, 4};
    public static final int[] altTypeIds = {2, 3, 4, 5, 1, 11};
    /**
     * Static, so the same two-slot array is shared by every Quest instance as well as every call.
     */
    private static int[] buffer = new int[2];
    /** Stat a training effect type changes (types 1-4 stats 2-5, 5-8 stats 6-9), -1 none. */
    public static final int[] statIndex = {-1, 2, 3, 4, 5, 6, 7, 8, 9, -1};

    public Quest(int id, String raw) {
        if (gameData == null) gameData = GameState.getInstance();
        slot = id;
        String[] parts = StringUtil.split(raw, "\t", true);
        name = parts[0];
        type = Integer.parseInt(parts[1]);
        requirements = ArrayUtil.parseMatrix(parts[2]);
        rank = Integer.parseInt(parts[3]);
        cost = Integer.parseInt(parts[4]);
        duration = Integer.parseInt(parts[5]);
        priority = Integer.parseInt(parts[6]);
        bonus = Integer.parseInt(parts[7]);
        prerequisites = Condition.parseMatrix(parts[8]);
        rewardTable = Condition.parseMatrix(parts[9]);
        label = parts[10];
        flags = Integer.parseInt(parts[11]);
    }

    /**
     * completed turns true only on a change from 0 to 1; setting 1 again or going back to 0 leaves
     * it as it was.
     */
    private void setState(int s) {
        if (state == 0 && s == 1) completed = true;
        state = s;
    }

    public final void refresh() {
        // completed is cleared first so that the flag-1 path below sets it afresh through
        // setState().
        completed = false;
        setState(0);
        if (hasFlag(1)) setState(1);
    }

    /**
     * Assigns the fields directly instead of through setState(), so completed comes back exactly
     * as saved rather than being recomputed.
     */
    public final void load(InputStream in) {
        state = PacketIO.readShort(in);
        completed = PacketIO.readBoolean(in);
    }

    public final void save(OutputStream out) throws IOException {
        PacketIO.writeShort(out, (short) state);
        PacketIO.writeBoolean(out, completed);
    }

    // Returns a shared buffer holding {0x49, tier}; not safe to keep across calls
    public final int[] getTierData(int typeId) {
        // idx indexes requirements, so when an id is found, requirements needs a row at that
        // position: up to 4 rows for type 0 and up to 6 otherwise.
        int idx = indexOf(typeId);
        int[] result;
        if (idx == -1) {
            result = null;
        } else {
            result = buffer;
            int val = requirements[idx][0];
            if (val == 0) {
                result = null;
            } else if (type == 0) {
                int tier;
                // Positive values map to tiers 0 to 2 and negative ones to tiers 5 to 7, using
                // magnitude thresholds of 3 and 6. For example, val 4 gives tier 1 and val -7
                // gives tier 7.
                if (val >= 6) tier = 2;
                else if (val >= 3) tier = 1;
                else if (val > 0) tier = 0;
                else tier = 0;

                if (val <= -6) tier = 7;
                else if (val <= -3) tier = 6;
                else if (val < 0) tier = 5;
                result[0] = 0x49;
                result[1] = tier;
            } else {
                int tier;
                if (val >= 6) tier = 2;
                else if (val >= 3) tier = 1;
                else if (val > 0) tier = 0;
                else tier = 0;

                if (val <= -6) tier = 7;
                else if (val <= -3) tier = 6;
                else if (val < 0) tier = 5;
                result[0] = 0x49;
                result[1] = tier;
                // For a non-zero type, the tier rises by 10 when the unitStats row at
                // altTypeIds[idx] starts with 1, so tier 6 becomes 16.
                if (Horse.unitStats[altTypeIds[idx]][0] == 1) {
                    result[1] += 10;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first position of id, or -1 if it is absent. For example, with type 1 the id 11
     * gives 5, and with type 0 the same id gives -1.
     */
    public final int indexOf(int id) {
        int i = 0;
        if (type == 0) {
            for (; i < typeIds.length; i++) {
                if (typeIds[i] == id) return i;
            }
        } else {
            for (; i < altTypeIds.length; i++) {
                if (altTypeIds[i] == id) return i;
            }
        }
        return -1;
    }

    @Override
    public final boolean isReady() {
        return state == 0;
    }

    public final void complete() {
        setState(1);
        gameData.grantRewards(rewardTable, true, name, null, 0);
        if (hasFlag(2)) {
            // Flag 2 additionally sets entry 6 in row 0 of the shared flag table.
            gameData.counters.flagTable[0][6] = 1;
        }
    }

    @Override
    public final boolean tryStart() {
        boolean ok = gameData.meetsRequirements(prerequisites);
        if (ok) complete();
        return ok;
    }

    /**
     * Type 0 always gives 2. Other types give 3, 4, 6 or 22 for ranks 5 to 8, and 2 for any other
     * rank.
     */
    public final int getCapacity() {
        int cap = 2;
        if (type != 0) {
            if (rank == 5) cap = 3;
            else if (rank == 6) cap = 4;
            else if (rank == 7) cap = 6;
            else if (rank == 8) cap = 22;
        }
        return cap;
    }
}
