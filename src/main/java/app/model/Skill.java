/*
 * Skill entry read from twelve tab-separated fields, with status, dirty flag and level as its
 * saved state. Bonus values come from scoreRules rows of the form type, from, to, which are fed to
 * MathUtil.interpolate with maxRank and a step. rankValue does the same with bonusRanks and level.
 * setStatus raises dirty on certain transitions, reset and markDone drive it, and readState and
 * writeState persist status, dirty and level.
 */
package app.model;

import app.core.ArrayUtil;
import app.core.GameState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.math.MathUtil;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

public final class Skill extends FlaggedEntry {
    private static GameState game;
    /**
     * Rows 0 to 15 map to themselves and select Horse.shortEnergyNames; rows 16 and 17 hold -1 and
     * fall back to nameTable.
     */
    public static final int[][] levelTable = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {-1}, {-1}};
    private static String[] nameTable = new String[] { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "", "" };
    public int status;
    public boolean dirty;
    public int level;
    public String name;
    public int stars;
    public int difficulty;
    public int timeLimit;
    private int maxLevel;
    public int maxRank;
    private int[] bonusRanks;
    public int rankStep;
    public int[][] scoreRules;
    private int[][] timeRules;
    public String text;

    public Skill(int slot, String line) {
        this.slot = slot;
        if(game == null) {
            game = GameState.getInstance();
        }

        String[] fields = StringUtil.split(line, "\t", true);
        this.name = fields[0];
        this.stars = Integer.parseInt(fields[1]);
        this.difficulty = Integer.parseInt(fields[2]);
        this.timeLimit = Integer.parseInt(fields[3]);
        this.maxLevel = Integer.parseInt(fields[4]);
        this.maxRank = Integer.parseInt(fields[5]);
        this.bonusRanks = ArrayUtil.parseIntArray(fields[6]);
        this.rankStep = Integer.parseInt(fields[7]);
        this.scoreRules = ArrayUtil.parseIntTable(fields[8]);
        this.timeRules = ArrayUtil.parseIntTable(fields[9]);
        this.text = fields[10];
        this.flags = Integer.parseInt(fields[11]);
        int start = this.text.indexOf("");
        if(start == -1) {
            return;
        }

        // Without a '>' end is -1, so the loop below does not run and the text stays unchanged.
        int end = this.text.indexOf(">", start);

        // Drop the first 'm' or 'b' found up to the closing '>'
        int found;
        for(found = -1; start <= end; ++start) {
            char ch = this.text.charAt(start);
            if(ch == 'm' || ch == 'b') {
                found = start;
                break;
            }
        }

        if(found != -1) {
            this.text = this.text.substring(0, found) + this.text.substring(found + 1, this.text.length());
        }

    }

    public static String nameOf(int index) {
        int energyIndex = levelTable[index][0];
        // Example: nameOf(3) gives Horse.shortEnergyNames[3], and an index above 17 throws.
        return energyIndex != -1?Horse.shortEnergyNames[energyIndex]:nameTable[index];
    }

    private void setStatus(int newStatus) {
        // dirty is raised on a move from 0 to 1 and on any move into 2 from another status. Here
        // reset clears it and readState loads it.
        if(this.status == 0 && newStatus == 1) {
            this.dirty = true;
        }

        if(this.status != 2 && newStatus == 2) {
            this.dirty = true;
        }

        this.status = newStatus;
    }

    public final int scoreFor(int rule, int step) {
        return MathUtil.interpolate(this.scoreRules[rule][1], this.scoreRules[rule][2], this.maxRank, step, 0);
    }

    public final void reset() {
        this.dirty = false;
        this.level = 1;
        // dirty is cleared before setStatus(0), so a flag-1 skill leaves reset already dirty from
        // its move into status 2.
        this.setStatus(0);
        if(this.hasFlag(1)) {
            this.setStatus(2);
        }

    }

    public final void readState(InputStream stream) {
        this.status = PacketIO.readShort(stream);
        this.dirty = PacketIO.readBoolean(stream);
        this.level = PacketIO.readByte(stream);
    }

    public final void writeState(OutputStream stream) throws IOException {
        PacketIO.writeShort(stream, (short)this.status);
        PacketIO.writeBoolean(stream, this.dirty);
        PacketIO.writeByte(stream, (byte)this.level);
    }

    public final int bonusFor(int step) {
        for(int index = 0; index < this.scoreRules.length; ++index) {
            // Rules are checked in order and the first of type 17 or 16 decides. Type 17 gives 40,
            // and type 16 gives 100 + 5 × score, so a score of 8 gives 140. With neither type the
            // result is 20.
            int type = this.scoreRules[index][0];
            int score = this.scoreFor(index, step);
            if(type == 17) {
                return 40;
            }

            if(type == 16) {
                return 100 + score * 5;
            }
        }

        return 20;
    }

    public final int bonusAt(int type, int step) {
        int found = -1;

        int index;
        for(index = 0; index < this.scoreRules.length; ++index) {
            if(this.scoreRules[index][0] == type) {
                found = index;
                break;
            }
        }

        if(found != -1) {
            // Same value that scoreFor would give for the first rule of that type; a missing type
            // gives 0.
            return MathUtil.interpolate(this.scoreRules[found][1], this.scoreRules[found][2], this.maxRank, step, 0);
        } else {
            return 0;
        }
    }

    public final void markDone() {
        this.setStatus(2);
        // Event 210 is triggered only if GameState does not already have it.
        if(!game.hasEvent(210)) {
            game.triggerEvent(210);
        }

    }

    public final int rankValue() {
        // / 5 * 5 truncates toward zero to a multiple of 5, so 37 gives 35 and -7 gives -5.
        // bonusRanks needs at least two entries.
        return MathUtil.interpolate(this.bonusRanks[0], this.bonusRanks[1], this.maxRank - 1, this.level - 1, -10) / 5 * 5;
    }
}
