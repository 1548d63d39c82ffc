/*
 * Builds an entry from one tab-separated record of 45 fields and then drives its runtime state:
 * matches decides whether a Horse is eligible, tryStart and activate move the phase from 0 to 1
 * and post notices, and beginSession followed by buildSnapshot lays out per-row start slots and
 * fills a new snapshot with randomly picked candidates. Most getters read the row at currentRow.
 * reset or load must run before beginSession, which needs the cooldowns they allocate, and
 * beginSession must run before buildSnapshot, which appends to its snapshot. Several methods write
 * fixed slots of the shared GameState registers.
 */
package app.model;

import app.data.Snapshot;
import app.data.SnapshotRow;
import app.core.ArrayUtil;
import app.core.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

/**
 * 见习生
 */
public final class Trainee extends FlaggedEntry {

    /**
     * Cached by the first constructor call and shared by every instance; startTurn, beginSession
     * and buildSnapshot also fetch the singleton directly.
     */
    private static GameState gameState;

    /**
     * Indexed by tier in activate, so tier must lie between 0 and 8 when eventId is -1.
     */
    public static final String[] raceNames = {"乡村赛马", "新马", "未获胜", "500万", "1000万", "1600万", "GⅢ", "GⅡ", "GⅠ"};

    public static final int[] gradeIndices = {3, 4, 5, 6, 7};

    public static final String[] strengthNames = {"无", "弱", "普通", "强"};

    /** 阶段 */
    public int phase;

    /** 是否首次执行 */
    public boolean firstRun;

    /** 计数器 */
    public int counter;

    /** 当前行号 */
    public int currentRow;

    /** 待选行号 */
    public int pendingRow;

    /** 当前快照 */
    public Snapshot snapshot;

    /** 上一次的快照 */
    private Snapshot backupSnapshot;

    /** 得分 */
    public int score;

    /** 加成 */
    public int bonus;

    /** 各行的开始时间槽 */
    public int[] cooldowns;

    /** 名称 */
    public String name;

    /** 类型 */
    public int type;

    /** 等级要求 */
    public int tier;

    /** 等级 */
    public int level;

    /** 消耗 */
    public int cost;

    /** 数值 */
    public int[] values;

    public int power;

    public int energy;

    public int[][] table;

    private int minStat;

    private int highLimit;

    private int lowLimit;

    public int eventId;

    public int requiredId;

    /** 生效轮次下限 */
    public int minTurn;

    /** 生效轮次上限 */
    public int maxTurn;

    private int flagIndex;

    /** 标题 */
    public String title;

    /** 名称列表 */
    public String[] labels;

    /** 各行数据 */
    public int[][] rowData;

    /** Same array as rowData. */
    public int[][] slots;

    private String[] names;

    private int[][] extras;

    public int[][][] matrices;

    public int[] codes;

    public String[] notes;

    public String[] tags;

    public int[][] weights;

    /** 候选 */
    public int[] candidates;

    /** 描述 */
    public String[] hints;

    public int[][] grid;

    public int[] durations;

    public int[][] stats;

    public int[][][] sheets;

    public int[] bonuses;

    /** 候选出现几率 */
    private int[] chances;

    /** 候选出现条件 */
    private int[][][] conditions;

    /** 描述 */
    public String[] descriptions;

    /** 持续时间 */
    public int duration;

    /** 发生条件 */
    private int[][] prerequisites;

    /** 对话数据 */
    public int[][] dialogData;

    public int[][] effects;

    public int[][] reactions;

    public int[][] rewards;

    private String summary;


    /**
     * @param i_slot 槽位
     * @param i_data 制表符分隔的数据
     */
    public Trainee(final int i_slot, final String i_data) {

        if (gameState == null) {
            gameState = GameState.getInstance();
        }

        slot = i_slot;

        // Fields are consumed strictly in order by the running index, so adding or dropping a
        // column shifts every later field; fewer than 45 fields throws an index exception.
        final String[] data = StringUtil.split(i_data, "\t", true);
        int index = 0;

        name = data[index++];
        type = Integer.parseInt(data[index++]);
        tier = Integer.parseInt(data[index++]);
        level = Integer.parseInt(data[index++]);
        cost = Integer.parseInt(data[index++]);
        values = ArrayUtil.parseInts(data[index++]);
        power = Integer.parseInt(data[index++]);
        energy = Integer.parseInt(data[index++]);
        table = ArrayUtil.parseInts2D(data[index++]);
        minStat = Integer.parseInt(data[index++]);
        highLimit = Integer.parseInt(data[index++]);
        lowLimit = Integer.parseInt(data[index++]);
        eventId = Integer.parseInt(data[index++]);
        requiredId = Integer.parseInt(data[index++]);
        minTurn = Integer.parseInt(data[index++]);
        maxTurn = Integer.parseInt(data[index++]);
        flagIndex = Integer.parseInt(data[index++]);

        title = data[index++];
        labels = StringUtil.split(data[index++], "@", true);
        // rowData and slots name the same array, so a change made through one is seen through the
        // other; its row count also sizes cooldowns and the snapshot rows.
        rowData = slots = ArrayUtil.parseInts2D(data[index++]);
        names = StringUtil.split(data[index++], "@", true);
        extras = ArrayUtil.parseInts2D(data[index++]);
        matrices = ArrayUtil.parseInts3D(data[index++]);
        codes = ArrayUtil.parseInts(data[index++]);
        notes = StringUtil.split(data[index++], "@", true);
        tags = StringUtil.split(data[index++], "@", true);
        weights = ArrayUtil.parseInts2D(data[index++]);

        candidates = ArrayUtil.parseInts(data[index++]);
        hints = StringUtil.split(data[index++], "@", true);

        grid = ArrayUtil.parseInts2D(data[index++]);
        durations = ArrayUtil.parseInts(data[index++]);
        stats = ArrayUtil.parseInts2D(data[index++]);
        sheets = ArrayUtil.parseInts3D(data[index++]);
        bonuses = ArrayUtil.parseInts(data[index++]);
        chances = ArrayUtil.parseInts(data[index++]);
        conditions = ArrayUtil.parseInts3D(data[index++]);
        descriptions = StringUtil.split(data[index++], "@", true);

        duration = Integer.parseInt(data[index++]);
        prerequisites = Condition.parseMatrix(data[index++]);
        dialogData = Condition.parseMatrix(data[index++]);
        effects = Condition.parseMatrix(data[index++]);
        reactions = Condition.parseMatrix(data[index++]);
        rewards = Condition.parseMatrix(data[index++]);
        summary = data[index++];
        flags = Integer.parseInt(data[index++]);

        // 防止空数组
        if (labels.length == 0) labels = new String[]{""};
        if (names.length == 0) names = new String[]{""};
        if (matrices.length == 0) matrices = new int[1][0][];
        if (codes.length == 0) codes = new int[]{-1};
        if (notes.length == 0) notes = new String[]{""};
        if (tags.length == 0) tags = new String[]{""};
        if (candidates.length == 0) candidates = new int[]{-1};
        if (hints.length == 0) hints = new String[]{""};
        if (descriptions.length == 0) descriptions = new String[]{""};
        // grid and stats fall back to one row of ten zeros and the integer lists to -1, except
        // chances, whose fallback of 100 counts as a certain pick in pickCandidates when the
        // conditions pass.
        if (grid.length == 0) grid = new int[1][10];
        if (durations.length == 0) durations = new int[]{-1};
        if (stats.length == 0) stats = new int[1][10];
        if (sheets.length == 0) sheets = new int[1][0][];
        if (bonuses.length == 0) bonuses = new int[]{-1};
        if (chances.length == 0) chances = new int[]{100};
        if (conditions.length == 0) conditions = new int[1][0][];

        // 没有名称时使用默认名
        for (int i = 0; i < labels.length; ++i) {
            // Blank labels take the entry name, so getLabel returns the name for rows without a
            // label of their own.
            if (labels[i].length() == 0) labels[i] = name;
        }
    }

    /** 倍率(百分比) */
    private static final int[] ratios = new int[]{100, 40, 30, 20, 15, 14, 13, 12, 11, 10, 9, 8};

    private static final int[] decay = new int[]{13, 10, 8, 6, 5, 4, 3, 2, 1, 0};

    /**
     * Type 1 reads column 5 of row i_index and other types use power; negatives become 0, then the
     * value is scaled by ratios[i_scale] percent and rounded down to a multiple of 10. For example
     * 1234 at scale 1 gives 1234*40/100 = 493, then 490. i_scale must be 0 to 11.
     */
    public final int scaledValue(final int i_index, final int i_scale) {
        int val = power;
        if (type == 1) {
            val = rowData[i_index][5];
        }
        val = (val < 0 ? 0 : val) * ratios[i_scale] / 100 / 10 * 10;
        return val;
    }

    public final void reset() {
        phase = 0;
        firstRun = false;
        counter = 0;
        currentRow = 0;
        pendingRow = -1;
        score = 0;
        bonus = 0;
        // Sized from rowData so that beginSession and save handle one start slot per row.
        cooldowns = new int[rowData.length];
        snapshot = null;
        backupSnapshot = null;
        // phase is already 0 here, so when flag bit 1 is set the setPhase(1) below counts as a
        // first run and sets firstRun.
        setPhase(0);
        if (hasFlag(1)) {
            setPhase(1);
        }
    }

    /** 设置当前状态 */
    public final void setPhase(int i_phase) {
        // firstRun is raised only on the change from phase 0 to 1 and is never lowered here.
        if (phase == 0 && i_phase == 1) {
            firstRun = true;
        }
        phase = i_phase;
    }

    /**
     * 读取数据
     *
     * @param i_is 数据流
     */
    public final void load(InputStream i_is) {
        // Reads in exactly the order save writes. The cooldown count comes from rowData rather
        // than the stream, so the record must have the same row count as when the data was saved.
        // Each snapshot is preceded by a presence flag; when a flag is false the matching field
        // keeps the value it already had.
        phase = PacketIO.readByte(i_is);
        firstRun = PacketIO.readBoolean(i_is);
        counter = PacketIO.readInt(i_is);
        currentRow = PacketIO.readInt(i_is);
        pendingRow = PacketIO.readInt(i_is);
        score = PacketIO.readInt(i_is);
        bonus = PacketIO.readInt(i_is);
        cooldowns = new int[rowData.length];
        for (int i = 0; i < cooldowns.length; ++i) {
            cooldowns[i] = PacketIO.readInt(i_is);
        }
        if (PacketIO.readBoolean(i_is)) {
            snapshot = new Snapshot();
            snapshot.load(i_is);
        }
        if (PacketIO.readBoolean(i_is)) {
            backupSnapshot = new Snapshot();
            backupSnapshot.load(i_is);
        }
    }

    /**
     * 保存数据
     *
     * @param i_os 数据流
     * @throws IOException .
     */
    public final void save(final OutputStream i_os) throws IOException {
        // phase is narrowed to a byte, so it must stay within -128 to 127 to come back unchanged.
        PacketIO.writeByte(i_os, (byte) phase);
        PacketIO.writeBoolean(i_os, firstRun);
        PacketIO.writeInt(i_os, counter);
        PacketIO.writeInt(i_os, currentRow);
        PacketIO.writeInt(i_os, pendingRow);
        PacketIO.writeInt(i_os, score);
        PacketIO.writeInt(i_os, bonus);
        for (int i = 0; i < cooldowns.length; ++i) {
            PacketIO.writeInt(i_os, cooldowns[i]);
        }
        PacketIO.writeBoolean(i_os, snapshot != null);
        if (snapshot != null) {
            snapshot.save(i_os);
        }
        PacketIO.writeBoolean(i_os, backupSnapshot != null);
        if (backupSnapshot != null) {
            backupSnapshot.save(i_os);
        }
    }


    /**
     * i_newGen chooses highLimit or lowLimit as the starting counter. Type 1 entries clear
     * register slot 20 and others slot 19, the same slot beginSession later sets to this entry's
     * slot.
     */
    public final void startTurn(final boolean i_newGen) {
        final GameState env = GameState.getInstance();
        if (i_newGen) {
            counter = highLimit;
        } else {
            counter = lowLimit;
        }
        currentRow = 0;
        if (type == 1) {
            env.registers.slots[20] = -1;
        } else {
            env.registers.slots[19] = -1;
        }
    }

    /**
     * 匹配判断
     *
     * @param i_horse 马
     * @return 是否满足条件
     */
    public final boolean matches(final Horse i_horse) {
        // A foal never matches. minTurn, maxTurn, flagIndex and eventId each use -1 to skip their
        // check; the age bounds are inclusive, flagIndex needs a nonzero win count and eventId
        // needs the title flag to be unset.
        boolean valid = false;
        if (!i_horse.isFoal
                && (minTurn == -1 || i_horse.age >= minTurn)
                && (maxTurn == -1 || maxTurn >= i_horse.age)
                && (flagIndex == -1 || i_horse.raceWins[flagIndex] != 0)
                && (eventId == -1 || !i_horse.titleFlags[eventId])) {
            // Tier 0 accepts any grade, tier 1 only grade 1, and higher tiers any grade at least
            // as high; tier 3 accepts grade 4 and rejects grade 2.
            if (tier == 0) {
                valid = true;
            } else if (tier == 1) {
                if (i_horse.grade == tier) {
                    valid = true;
                }
            } else {
                if (i_horse.grade >= tier) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    public final int getValue(final int i_valueIndex) {
        return rowData[currentRow][i_valueIndex];
    }

    /**
     * @param i_value .
     * @param i_mark .
     * @return 阈值, 无则 -1
     */
    public final int findThreshold(final int i_value, final int i_mark) {
        // Returns -1 at once for tier 0 or when i_mark is above the tier.
        int result = -1;
        if (tier == 0 || tier < i_mark) {
            return result;
        }

        int pause = -1;
        // Tier 1 starts from 3 when i_value is 0 and from 2 otherwise; higher tiers get tier + 1
        // only when i_value is 0 and otherwise keep -1, so they return -1. Flag bit 4 adds one in
        // the i_value 0 case, so tier 2 with the flag gives 4 before clamping.
        if (tier == 1) {
            if (i_value == 0) {
                pause = 3;
            } else {
                pause = 2;
            }
            if (i_value == 0 && hasFlag(4)) {
                pause++;
            }
        } else {
            if (i_value == 0) {
                pause = tier + 1;
            }
            if (i_value == 0 && hasFlag(4)) {
                pause++;
            }
        }
        if (pause != -1) {
            pause = GameState.clampValue(pause, 8);
        }
        // The clamped pause is returned only when it is above i_mark; otherwise the result stays
        // -1.
        if (i_mark < pause) {
            result = pause;
        }
        return result;
    }

    @Override
    public final boolean isReady() {
        // Ready means not yet activated, since activate moves the phase to 1.
        return phase == 0;
    }

    public final int[] getRow() {
        return rowData[currentRow];
    }

    @Override
    public final boolean tryStart() {
        // When the prerequisite matrix fails nothing changes; on success activate runs and the
        // phase becomes 1.
        final boolean valid = gameState.checkConditions(prerequisites);
        if (!valid) {
            return false;
        }
        activate();
        return true;
    }

    public final Course getCourse() {
        // Column 0 of the current row is an index into the shared course table.
        return gameState.courses[rowData[currentRow][0]];
    }

    public final String getName() {
        return names[currentRow];
    }

    public final int[] getExtras() {
        return extras[currentRow];
    }

    public final String getLabel() {
        return labels[currentRow];
    }

    public final int[][] getMatrix() {
        return matrices[currentRow];
    }

    /**
     * Takes a base from courseLists by course id and column 3, adds (level - 1) times the course
     * limit with the level from column 4, then keeps whole thousands times 200. For example base
     * 1500, limit 500 and level 3 give 2500, so 2 * 200 = 400. A course id or column 3 index out
     * of range yields 0.
     */
    public final int getSkillBonus() {
        final int[] data = getRow();
        final int courseId = gameState.courses[data[0]].id;
        final int i_index = data[3];
        final int i_level = data[4];
        int value = 0;
        if (courseId < gameState.courseLimits.length && i_index < gameState.courseLists[courseId].length) {
            final int min = gameState.courseLists[courseId][i_index];
            final int size = gameState.courseLimits[courseId];
            final int bonus = (i_level - 1) * size + min;
            value = bonus / 1000 * 200;
        }
        return value;
    }

    public final int getMaxPower() {
        // Same scaling as scaledValue at scale 0 on power but without clamping negatives: power is
        // cut toward zero to a multiple of 10, so 257 gives 250.
        return power * ratios[0] / 100 / 10 * 10;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * 开始新一轮
     */
    public final void beginSession() {
        final GameState env = GameState.getInstance();
        counter = 0;
        currentRow = 0;

        // 设置各行的开始时间
        // 第二行比第一行落后 1
        cooldowns[0] = getStartSlot();
        // Each later row starts one slot after the previous one, wrapping at 12, so a start of 10
        // over three rows gives 10, 11 and 0. At least one row is needed, since cooldowns[0] is
        // always written.
        for (int i = 1; i < cooldowns.length; ++i) {
            cooldowns[i] = (cooldowns[i - 1] + 1) % 12;
        }

        // The previous snapshot becomes the backup, and the new one holds one empty row per
        // rowData row.
        backupSnapshot = snapshot;
        snapshot = new Snapshot();
        snapshot.rows = new SnapshotRow[rowData.length];
        for (int i = 0; i < snapshot.rows.length; ++i) {
            snapshot.rows[i] = new SnapshotRow();
        }
        // Type 1 entries record their slot in register 20 and others in register 19, the slots
        // startTurn resets to -1.
        if (type == 1) {
            env.registers.slots[20] = slot;
        } else {
            env.registers.slots[19] = slot;
        }
    }

    /**
     * 生成新的快照行
     */
    public final void buildSnapshot() {
        final GameState env = GameState.getInstance();
        final SnapshotRow snbshotRow = new SnapshotRow();
        // Each entry starts as the picked candidate position followed by two zero columns.
        final int[] indices = pickCandidates();
        snbshotRow.entries = new int[indices.length][3];
        for (int j = 0; j < snbshotRow.entries.length; ++j) {
            final int[] entries = snbshotRow.entries[j];
            entries[0] = indices[j];
            entries[1] = 0;
            entries[2] = 0;
        }
        // 按第三列排序
        for (int j = 0; j < snbshotRow.entries.length - 1; ++j) {
            for (int k = snbshotRow.entries.length - 1; k > j; --k) {
                final int[] left = snbshotRow.entries[k - 1];
                final int[] right = snbshotRow.entries[k];
                if (left[2] > right[2]) {
                    snbshotRow.entries[k] = left;
                    snbshotRow.entries[k - 1] = right;
                }
            }
        }
        snapshot.addRow(snbshotRow);
        int playerId = 0;
        // Uses column 0 of the first playerSlots row that is not -1, or 0 when every row is -1.
        for (int i = 0; i < gameState.playerSlots.length; ++i) {
            if (gameState.playerSlots[i][0] != -1) {
                playerId = gameState.playerSlots[i][0];
                break;
            }
        }

        // Register 18 receives the number of picked entries, register 61 the chosen player id, and
        // register 48 is reset to 0.
        env.registers.slots[18] = snbshotRow.entries.length;
        env.registers.slots[61] = playerId;
        env.registers.slots[48] = 0;
    }

    /**
     * 激活见习生
     */
    public final void activate() {
        // The phase is set before the effects run, so isReady already reports false while they
        // run.
        setPhase(1);
        // 事件、比赛通知
        gameState.applyEffects(dialogData, true, name, null, 0);
        // Without an event, notice 230 carries the name and this tier's race name separated by a
        // tab; with one, the chapter is completed only while its state is still 0, so it is not
        // completed twice.
        if (eventId == -1) {
            gameState.postMessage(230, name + "\t" + raceNames[tier]);
        } else {
            final Chapter chapter = gameState.chapters[eventId];
            if (chapter.state == 0) {
                chapter.complete();
            }
        }
    }

    /**
     * 按几率随机挑选候选
     *
     * @return 候选索引列表
     */
    public final int[] pickCandidates() {
        // Candidates whose conditions pass with a chance of 100 or more are taken outright; the
        // rest keep their chance as a weight in candidate[i][1]. The result holds positions within
        // candidates, not the candidate values themselves.
        final Vector choices = new Vector();
        final int[][] candidate = new int[candidates.length][2];
        for (int i = 0; i < candidates.length; ++i) {
            gameState.currentTrainee = this;
            candidate[i][0] = i;
            candidate[i][1] = 0;
            final boolean valid = gameState.checkConditions(conditions[i]);
            if (valid) {
                final int chance = chances[i];
                if (chance >= 100) {
                    choices.addElement(new Integer(i));
                } else {
                    candidate[i][1] = chance;
                }
            }
        }
        final int pickCount = getValue(12);
        // Weighted draws continue until the pick count from column 12 is reached or no weight is
        // left; each drawn weight is zeroed so nothing is picked twice. Certain picks are not
        // trimmed, so the result can exceed the pick count. With weights 30, 0 and 70, a draw of
        // 45 passes 30 and lands on the third candidate at sum 100.
        while (choices.size() < pickCount) {
            int total = 0;
            for (int i = 0; i < candidate.length; ++i) {
                total += candidate[i][1];
            }
            if (total <= 0) {
                break;
            }
            int value = ArrayUtil.randomIndex(total);
            int sum = 0;
            for (int i = 0; i < candidate.length; ++i) {
                sum += candidate[i][1];
                if (value < sum) {
                    choices.addElement(new Integer(i));
                    candidate[i][1] = 0;
                    break;
                }
            }
        }
        return ArrayUtil.toIntArray(choices);
    }

    /** The field of the current round: rows {candidate index, 0, 0}; empty before it is built. */
    public final int[][] candidateRows() {
        if (snapshot == null || currentRow >= snapshot.rows.length || snapshot.rows[currentRow] == null) {
            return new int[0][];
        }
        return snapshot.rows[currentRow].entries;
    }

    /** Surface of the current round: 0 turf, 1 dirt (column 3). */
    public final int surface() {
        return getValue(3);
    }

    /** Going of the current round, 0 to 2 (column 6). */
    public final int trackCondition() {
        return getValue(6);
    }

    public final int getMinStat() {
        return minStat;
    }

    public final int getRankValue() {
        // Column 9 gives the value unless it is -1; then column 1 names a research whose value is
        // used, and with no research the value is 1.
        int value = getValue(9);
        if (value == -1) {
            final int index = getValue(1);
            if (index != -1) {
                value = gameState.researches[index].value;
            } else {
                value = 1;
            }
        }
        return value;
    }

    public final int getLevelCount() {
        // Follows getRankValue: column 10 when column 9 is set, the research maximum when column 1
        // names one, else 1.
        int count = 1;
        if (getValue(9) != -1) {
            count = getValue(10);
        } else {
            final int index = getValue(1);
            if (index != -1) {
                count = gameState.researches[index].maxValue;
            }
        }
        return count;
    }

    public final int getStartSlot() {
        // A fixed start in column 2 of the first row counts from 1 and is made 0-based here; with
        // -1 the slot after register 1 is used, wrapping 11 to 0.
        if (rowData[0][2] != -1) {
            // 按指定时间开始
            return rowData[0][2] - 1;
        }
        // 当前时间槽的下一个
        return (gameState.registers.slots[1] + 1) % 12;
    }
}
