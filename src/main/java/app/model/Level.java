/*
 * Level entry read from eight tab-separated fields, with tags split on '|'. When tags exist,
 * cellRules gains a leading {5, 50} rule, and also a {28} rule after it unless a rule of type 28
 * is already present. An empty tag list is then stored as null.
 */
package app.model;

import app.core.ArrayUtil;
import app.core.GameState;

import ralrarex.android.util.StringUtil;

public final class Level extends FlaggedEntry {
    private static GameState game;
    public int levelFlags;
    public int stageId;
    public int stars;
    public int unlockCost;
    public int timeLimit;
    public int[][] slotRules;
    public int[][] cellRules;
    public String[] tags;

    public Level(int slot, String line) {
        this.slot = slot;
        if(game == null) {
            game = GameState.getInstance();
        }

        String[] fields = StringUtil.split(line, "\t", true);
        this.stageId = Integer.parseInt(fields[0]);
        this.stars = Integer.parseInt(fields[1]);
        this.unlockCost = Integer.parseInt(fields[2]);
        this.timeLimit = Integer.parseInt(fields[3]);
        this.slotRules = ArrayUtil.parseIntTable(fields[4]);
        this.cellRules = Condition.parseMatrix(fields[5]);
        this.tags = StringUtil.split(fields[6], "|", true);
        this.flags = Integer.parseInt(fields[7]);
        // Tagged levels get default rules prepended; the type-28 rule only when it is missing
        if(this.tags.length > 0) {
            boolean hasMarker = false;

            int index;
            // Scans all rules, and any one of type 28 counts.
            for(index = 0; index < this.cellRules.length; ++index) {
                if(this.cellRules[index][0] == 28) {
                    hasMarker = true;
                }
            }

            byte extra;
            if(hasMarker) {
                extra = 1;
            } else {
                extra = 2;
            }

            // Example: [[28, 1]] becomes [[5, 50], [28, 1]], and [[3]] becomes [[5, 50], [28],
            // [3]].
            int[][] merged = new int[this.cellRules.length + extra][];
            merged[0] = new int[] { 5, 50 };
            if(!hasMarker) {
                merged[1] = new int[] { 28 };
            }

            System.arraycopy(this.cellRules, 0, merged, extra, this.cellRules.length);
            this.cellRules = merged;
        }

        if(this.tags.length == 0) {
            // Callers must therefore treat null as meaning no tags.
            this.tags = null;
        }

    }
}
