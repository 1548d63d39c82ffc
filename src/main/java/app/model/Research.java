/*
 * Models a research item parsed from a 19-column tab-separated line, whose stage moves from 0 to 1
 * and whose flagged field latches on the first such change. reset() derives starting values from
 * duration and the steps array and applies flags 1 and 2. load() and save() share one field order,
 * with an extra pair of ints only at stage 2. tryStart() and complete() both go through finish(),
 * and recalcPrice() raises price either from steps[1] or, for kind 4, from a table indexed by the
 * counters of all researches.
 */
package app.model;

import app.map.GameScreen;
import app.core.ArrayUtil;
import app.core.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

public final class Research extends FlaggedEntry {
    public String title;
    public int kind;
    private int baseCost;
    public int duration;
    private int multiplier;
    public int[] costs;
    public int[] steps;
    public int[][] conditions;
    public int[][] grid;
    public int[][][] segments;
    public int value;
    public int[][] rewards;
    public int[][] extraRewards;
    private int[][] flags3;
    public int index;
    public int remaining;
    private int timeBase;
    public int price;
    private int[][] prerequisites;
    public int stage;
    public int extraA;
    public int extraB;
    public int maxValue;
    public int counter;
    private int effectA;
    private int effectB;
    public int progress;
    public int level;
    public int rate;
    public int amount;
    private boolean finished;
    public String message;
    public boolean flagged;
    private static GameState gameData;
    public static final int[] tierIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1, -1, -1};

    public Research() {
    }

    public Research(int id, String raw) {
        if (gameData == null) gameData = GameState.getInstance();
        slot = id;
        String[] parts = StringUtil.split(raw, "\t", true);
        title = parts[0];
        kind = Integer.parseInt(parts[1]);
        baseCost = Integer.parseInt(parts[2]);
        duration = Integer.parseInt(parts[3]);
        multiplier = Integer.parseInt(parts[4]);
        costs = ArrayUtil.parseInts(parts[5]);
        steps = ArrayUtil.parseInts(parts[6]);
        conditions = Condition.parseMatrix(parts[7]);
        timeBase = Integer.parseInt(parts[8]);
        index = Integer.parseInt(parts[9]);
        grid = ArrayUtil.parseMatrix(parts[10]);
        segments = ArrayUtil.parseCube(parts[11]);
        flags3 = ArrayUtil.parseMatrix(parts[12]);
        value = Integer.parseInt(parts[13]);
        prerequisites = Condition.parseMatrix(parts[14]);
        rewards = Condition.parseMatrix(parts[15]);
        extraRewards = Condition.parseMatrix(parts[16]);
        message = parts[17];
        flags = Integer.parseInt(parts[18]);
    }

    /**
     * steps needs at least three entries: steps[0] seeds price and steps[2] seeds maxValue. A
     * positive remaining duration, or flag 1, moves the stage to 1 and sets flagged; flag 2 marks
     * the item finished.
     */
    public final void reset() {
        // stage is zeroed before setStage(0), so the later setStage(1) sees a change from 0 to 1
        // and sets flagged.
        stage = 0;
        flagged = false;
        remaining = duration;
        maxValue = steps[2];
        counter = 0;
        effectA = 0;
        effectB = 0;
        progress = 0;
        level = 0;
        price = steps[0];
        finished = false;
        rate = 0;
        amount = 0;
        extraA = 0;
        extraB = 0;
        setStage(0);
        if (remaining > 0 || hasFlag(1)) {
            setStage(1);
        }
        if (hasFlag(2)) {
            finished = true;
        }
    }

    /**
     * flagged latches true only on a change from 0 to 1, and it is never cleared here.
     */
    public final void setStage(int s) {
        if (stage == 0 && s == 1) flagged = true;
        stage = s;
    }

    /**
     * Reads fields in the order save() writes them, including effectB before effectA, so any
     * change to one method must be mirrored in the other. extraA and extraB are present only when
     * the loaded stage is 2.
     */
    public final void load(InputStream in) {
        stage = PacketIO.readByte(in);
        flagged = PacketIO.readBoolean(in);
        remaining = PacketIO.readInt(in);
        maxValue = PacketIO.readInt(in);
        counter = PacketIO.readInt(in);
        effectB = PacketIO.readInt(in);
        progress = PacketIO.readInt(in);
        price = PacketIO.readInt(in);
        effectA = PacketIO.readInt(in);
        level = PacketIO.readInt(in);
        rate = PacketIO.readByte(in);
        amount = PacketIO.readByte(in);
        finished = PacketIO.readBoolean(in);
        if (stage == 2) {
            extraA = PacketIO.readInt(in);
            extraB = PacketIO.readInt(in);
        }
    }

    /**
     * rate and amount are narrowed to bytes, so only values from -128 to 127 come back unchanged
     * through load().
     */
    public final void save(OutputStream out) throws IOException {
        PacketIO.writeByte(out, (byte) stage);
        PacketIO.writeBoolean(out, flagged);
        PacketIO.writeInt(out, remaining);
        PacketIO.writeInt(out, maxValue);
        PacketIO.writeInt(out, counter);
        PacketIO.writeInt(out, effectB);
        PacketIO.writeInt(out, progress);
        PacketIO.writeInt(out, price);
        PacketIO.writeInt(out, effectA);
        PacketIO.writeInt(out, level);
        PacketIO.writeByte(out, (byte) rate);
        PacketIO.writeByte(out, (byte) amount);
        PacketIO.writeBoolean(out, finished);
        if (stage == 2) {
            PacketIO.writeInt(out, extraA);
            PacketIO.writeInt(out, extraB);
        }
    }

    /**
     * Sets stage 1 and grants rewards with the title as label. Only kind 1 with showNotice true
     * also posts a localized completion notice with the title substituted in.
     */
    public final void finish(boolean showNotice) {
        setStage(1);
        gameData.grantRewards(rewards, showNotice, title, null, 0);
        if (showNotice && kind == 1) {
            gameData.showNotice(0, GameScreen.formatLocalized("\u300e<co=0,0,200><0></co>\u300f\u7684\u7814\u7a76\u5b8c\u6210\u4e86", title));
        }
    }

    @Override
    public final boolean isReady() {
        return stage == 0;
    }

    public final int getBaseCost() {
        return baseCost;
    }

    @Override
    public final boolean tryStart() {
        boolean ok = gameData.meetsRequirements(prerequisites);
        if (ok) finish(true);
        return ok;
    }

    /**
     * Has the same effect as a successful tryStart(), without checking the prerequisites.
     */
    public final void complete() {
        finish(true);
    }

    /**
     * Sums only the positive counters of every research in the shared state. Kind 4 indexes the
     * seven-entry table by that sum passed through GameState.clamp with bounds 0 and 6. Otherwise,
     * when steps[1] is positive, the increment is added to the current price, passed to
     * GameState.cap with 10000000 and rounded down to a multiple of 100. Any other case leaves
     * price unchanged.
     */
    public final void recalcPrice() {
        int count = 0;
        for (int i = 0; i < gameData.researches.length; i++) {
            if (gameData.researches[i].counter > 0) {
                count += gameData.researches[i].counter;
            }
        }
        if (kind == 4) {
            int[] prices = {100000, 300000, 600000, 1000000, 1500000, 3000000, 5000000};
            price = prices[GameState.clamp(count, 0, prices.length - 1)];
        } else if (steps[1] > 0) {
            int base = steps[1];
            // the more often it has been done, the smaller the increase
            if (hasFlag(256)) {
                if (counter <= 5) {
                    base = base * 80 / 100;
                } else if (counter <= 10) {
                    base = base * 70 / 100;
                } else if (counter <= 15) {
                    base = base * 60 / 100;
                } else if (counter <= 20) {
                    base = base * 50 / 100;
                } else if (counter <= 25) {
                    base = base * 40 / 100;
                } else if (counter <= 30) {
                    base = base * 30 / 100;
                } else if (counter <= 35) {
                    base = base * 20 / 100;
                } else {
                    base = base * 10 / 100;
                }
            }
            price = GameState.cap(base + price, 10000000);
            // Integer division drops the last two digits, so 123456 becomes 123400.
            price = price / 100 * 100;
        }
    }

    /**
     * Kind 5 adds ten per unit of amount, so timeBase 30 with amount 2 gives 50; every other kind
     * returns timeBase.
     */
    public final int getEffectiveCost() {
        int cost = timeBase;
        if (kind == 5) cost += amount * 10;
        return cost;
    }
}
