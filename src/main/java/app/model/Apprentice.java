/*
 * Holds one apprentice record: the parsing constructor splits a tab-separated line into 24 fields,
 * fills unset ability levels and an empty quote, and may put entry 28 first in the skill table.
 * reset() rebuilds the runtime state from growthTable and gathers the game's levels whose stageId
 * equals this slot into races. load() calls reset() first and then reads the same sequence save()
 * writes, with blocks gated by flag 16, status 2 and flag 64, so the two methods must change
 * together. tryStart() checks trainingTable against the shared GameState and, on success, sets
 * status 1 and grants skillTable as rewards.
 */
package app.model;

import app.core.ArrayUtil;
import app.core.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

/**
 * One apprentice (a rider, a trainer or a vet of the ranch or a rival's), parsed from its
 * tab-separated line of charas.txt. reset() builds its runtime state, and
 * load() and save() share one field layout.
 */
public final class Apprentice extends FlaggedEntry {
    /**
     * One row per stat: column 0 is that stat's starting value in reset(), and row 0 column 1 is
     * what getRaceBase() returns.
     */
    public int[][] growthTable;
    /**
     * A value of -1 means no override, and getCap() then returns 100.
     */
    private int maxOffset;
    public int[][] skillTable;
    public int[][] trainingTable;
    public String description;
    public String quote;
    public String[] tags;
    private String extraInfo;
    public int[][] activityTable;
    public int[][] skillBonusTable;
    public int[] abilityLevels;
    public String name;
    public String breed;
    public int age;
    public int initialStat;
    public int power;
    public int rank;
    public int score;
    public int baseSpeed;
    public int speedBonus;
    public int staminaBonus;
    public int trainingBonus;
    public int skillTier;
    private int base;
    public int height;
    private int maxStat;
    public int bestTime;
    public int status;
    /**
     * Sized to growthTable.length by reset() and by load(); save() writes every entry as a short.
     */
    public int[] stats;
    public int fatigue;
    public boolean retired;
    public int mainStat;
    public int exp;
    public int pendingTrain;
    public int totalSpent;
    public int mood;
    public int healthPoints;
    public int ageDays;
    public int pendingEvent;
    private int pendingValue;
    public int trainingLevel;
    public int racePhase;
    private int lastTrain;
    private int lastRace;
    private int lastHealth;
    public int extraValue;
    public Level[] races;
    public int growthIndex;
    /**
     * Entries are int[]{key, count} pairs built by recordEvent() and persisted by save() and
     * load(). The Vector is created in reset(), so recordEvent() needs reset() or load() to have
     * run first.
     */
    private Vector achievements;
    public boolean hasMetTrainer;
    /** Current level, up to power. */
    public int level;
    /** Frames before the character can be picked again. */
    public int cooldown;
    public static final String[] skillNames = {
        "精力", "马术", "追逐", "转弯", "调教"
    };
    public static final int[][] statTable = {
        {240, 140, 400, 300, 150, 150, 30, 10, 5000},
        {260, 160, 600, 500, 200, 160, 40, 20, 8000},
        {280, 180, 800, 700, 250, 170, 50, 30, 11000},
        {300, 200, 1000, 900, 300, 180, 60, 40, 14000}
    };
    public static final int[] levelIds = {1, 2, 3, 4};
    public static final int[] sortOrder = {8, 7, 3, 6, 0, 2, 4, 1, 5};
    /**
     * Static and fetched lazily by the parsing constructor; the id-only constructor does not set
     * it, so methods that use it need some parsed instance to have been built first.
     */
    private static GameState gameData;

    /**
     * Builds a shell that has only its slot; every other field keeps its Java default until it is
     * set elsewhere.
     */
    public Apprentice(int id) {
        slot = id;
    }

    /**
     * Expects at least 24 tab-separated columns. Fewer columns make a parts index throw, and a
     * non-numeric value in a number column makes Integer.parseInt throw NumberFormatException.
     */
    public Apprentice(int id, String raw) {
        slot = id;
        if (gameData == null) gameData = GameState.getInstance();
        String[] parts = StringUtil.split(raw, "\t", true);
        name = parts[0];
        breed = parts[1];
        age = Integer.parseInt(parts[2]);
        initialStat = Integer.parseInt(parts[3]);
        abilityLevels = ArrayUtil.parseInts(parts[4]);
        power = Integer.parseInt(parts[5]);
        base = Integer.parseInt(parts[6]);
        height = Integer.parseInt(parts[7]);
        maxStat = Integer.parseInt(parts[8]);
        score = Integer.parseInt(parts[9]);
        rank = Integer.parseInt(parts[10]);
        maxOffset = Integer.parseInt(parts[11]);
        growthTable = ArrayUtil.parseMatrix(parts[12]);
        growthIndex = Integer.parseInt(parts[13]);
        trainingTable = Condition.parseMatrix(parts[14]);
        skillTable = Condition.parseMatrix(parts[15]);
        description = parts[16];
        activityTable = Condition.parseMatrix(parts[17]);
        quote = parts[18];
        skillBonusTable = Condition.parseMatrix(parts[19]);
        skillTier = Integer.parseInt(parts[20]);
        tags = StringUtil.split(parts[21], "|", true);
        extraInfo = parts[22];
        flags = Integer.parseInt(parts[23]);

        // Fill defaults
        if (abilityLevels[0] == -1 && initialStat != -1) {
            abilityLevels[0] = initialStat;
        }
        if (abilityLevels[1] == -1) {
            abilityLevels[1] = abilityLevels[0];
        }
        if (quote.length() == 0) {
            String[] quotes = {
                "明天开始认真起来…", "好喜欢这个牧场…", "也许选我之外的人会更好",
                "下回就去游戏公司就职吧…", "我已有觉悟了…大概",
                "才刚买了房子", "下回就去做马券师…",
                "我不想放弃赛马…", "我都贡献到现在了哦？", "请告诉我的胜算！",
                "下回就和鹿好好相处", "其实我拿手的是开车",
                "其实我被竞争对手挖角了", "好不容易才习惯这里的工作…",
                "为了胜利需要我吧？", "呵呵…能解雇我么？"
            };
            // There are sixteen built-in lines, so slot 17 gets the second one.
            quote = quotes[slot % quotes.length];
        }

        // These are the same pending-state defaults that reset() sets, so a freshly parsed entry
        // is consistent before reset() runs.
        pendingEvent = -1;
        pendingValue = 0;
        trainingLevel = -1;
        racePhase = -1;
        lastTrain = -1;
        lastRace = 0;
        exp = 0;
        pendingTrain = 0;
        totalSpent = 0;

        // With tags present, entry 28 is put first in the skill table unless it already exists
        if (tags.length > 0) {
            boolean found = false;
            for (int i = 0; i < skillTable.length; i++) {
                if (skillTable[i][0] == 28) found = true;
            }
            if (!found) {
                // A new array one row longer is built, with {28} at index 0 and the old rows
                // shifted up by one, so {{5,1},{7}} becomes {{28},{5,1},{7}}.
                int[][] newTable = new int[skillTable.length + 1][];
                newTable[0] = new int[]{28};
                System.arraycopy(skillTable, 0, newTable, 1, skillTable.length);
                skillTable = newTable;
            }
        }
        // An empty tag list is stored as null, so readers of tags must null-check it. The prepend
        // above runs first, while the length can still be tested.
        if (tags.length == 0) tags = null;
    }

    /**
     * Maps the level ids 1 to 4 to indexes 0 to 3, matching the positions in levelIds; any other
     * value gives -1.
     */
    public static int toIndex(int val) {
        int idx = -1;
        if (val == 1) idx = 0;
        else if (val == 2) idx = 1;
        else if (val == 3) idx = 2;
        else if (val == 4) idx = 3;
        return idx;
    }

    /**
     * Must run after the static gameData is set. load() calls it first so that fields missing from
     * the saved data keep these defaults. Flag 1 makes the apprentice start at status 1, which
     * also marks it met and writes the shared flag table.
     */
    public final void reset() {
        stats = new int[growthTable.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = growthTable[i][0];
        }
        mainStat = -1;
        // baseSpeed starts at the parsed maxStat; load() overwrites it from saved data unless flag
        // 16 skips that block.
        baseSpeed = maxStat;
        bestTime = 0;
        achievements = new Vector();
        pendingEvent = -1;
        pendingValue = 0;
        trainingLevel = -1;
        racePhase = -1;
        lastTrain = -1;
        lastRace = 0;
        lastHealth = 0;
        fatigue = 0;
        exp = 0;
        pendingTrain = 0;
        totalSpent = 0;
        speedBonus = 0;
        staminaBonus = 0;
        trainingBonus = 0;
        mood = -1;
        healthPoints = -1;
        ageDays = -1;
        retired = false;
        extraValue = 0;
        hasMetTrainer = false;
        setStatus(0);
        if (hasFlag(1)) setStatus(1);

        // Keeps the game's levels in their original order, taking those whose stageId equals this
        // slot. With no match, races becomes an empty array, not null.
        Vector levelVec = new Vector();
        for (int i = 0; i < gameData.levels.length; i++) {
            if (gameData.levels[i].stageId == slot) {
                levelVec.addElement(gameData.levels[i]);
            }
        }
        races = new Level[levelVec.size()];
        for (int i = 0; i < races.length; i++) {
            races[i] = (Level) levelVec.elementAt(i);
        }
    }

    /**
     * Status 1 latches hasMetTrainer and writes 1 into row 0 of the shared flag table at this
     * slot. Other values leave both untouched, so hasMetTrainer is never cleared here.
     */
    public final void setStatus(int s) {
        status = s;
        if (status == 1) hasMetTrainer = true;
        if (status == 1) {
            gameData.counters.flagTable[0][slot] = 1;
        }
    }

    // Packs the three values into one key and counts how often it occurred
    public final void recordEvent(int major, int minor, int count) {
        if (count > 0) {
            // For example, (3, 12, 5) gives 31205. Distinct keys need minor and count below 100,
            // and a count of 0 or less records nothing.
            int key = major * 10000 + minor * 100 + count;
            // A linear scan bumps the count of a matching key; if none matches, a new {key, 1}
            // pair is appended.
            for (int i = 0; i < achievements.size(); i++) {
                int[] entry = (int[]) achievements.elementAt(i);
                if (entry[0] == key) {
                    entry[1]++;
                    return;
                }
            }
            achievements.addElement(new int[]{key, 1});
        }
    }

    /**
     * Flag 16 omits the stats and progress block, status 2 adds the pending-event block, and flag
     * 64 adds extraValue. status is read before the status-2 test, so the saved value picks that
     * branch. Because status is assigned directly, setStatus()'s side effects do not run for the
     * loaded value.
     */
    public final void load(InputStream in) {
        reset();
        status = PacketIO.readShort(in);
        hasMetTrainer = PacketIO.readBoolean(in);
        retired = PacketIO.readBoolean(in);
        if (!hasFlag(16)) {
            stats = new int[growthTable.length];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = PacketIO.readShort(in);
            }
            fatigue = PacketIO.readShort(in);
            mainStat = PacketIO.readShort(in);
            baseSpeed = PacketIO.readInt(in);
            bestTime = PacketIO.readInt(in);
            achievements = new Vector();
            // The count is a signed short, so at most 32767 entries are read, and a negative count
            // reads none.
            short count = PacketIO.readShort(in);
            for (int i = 0; i < count; i++) {
                int key = PacketIO.readInt(in);
                int val = PacketIO.readShort(in);
                achievements.addElement(new int[]{key, val});
            }
            exp = PacketIO.readInt(in);
            pendingTrain = PacketIO.readInt(in);
            totalSpent = PacketIO.readInt(in);
        }
        speedBonus = PacketIO.readInt(in);
        staminaBonus = PacketIO.readInt(in);
        trainingBonus = PacketIO.readInt(in);
        if (status == 2) {
            pendingEvent = PacketIO.readByte(in);
            pendingValue = PacketIO.readInt(in);
            trainingLevel = PacketIO.readByte(in);
            racePhase = PacketIO.readByte(in);
            lastTrain = PacketIO.readByte(in);
            lastRace = PacketIO.readByte(in);
            lastHealth = PacketIO.readShort(in);
        }
        mood = PacketIO.readInt(in);
        healthPoints = PacketIO.readShort(in);
        ageDays = PacketIO.readShort(in);
        if (hasFlag(64)) {
            extraValue = PacketIO.readInt(in);
        }
    }

    /**
     * Fields written as short or byte are narrowed by their casts, so only values inside those
     * ranges come back unchanged through load().
     */
    public final void save(OutputStream out) throws IOException {
        PacketIO.writeShort(out, (short) status);
        PacketIO.writeBoolean(out, hasMetTrainer);
        PacketIO.writeBoolean(out, retired);
        if (!hasFlag(16)) {
            for (int i = 0; i < stats.length; i++) {
                PacketIO.writeShort(out, (short) stats[i]);
            }
            PacketIO.writeShort(out, (short) fatigue);
            PacketIO.writeShort(out, (short) mainStat);
            PacketIO.writeInt(out, baseSpeed);
            PacketIO.writeInt(out, bestTime);
            PacketIO.writeShort(out, (short) achievements.size());
            for (int i = 0; i < achievements.size(); i++) {
                int[] entry = (int[]) achievements.elementAt(i);
                PacketIO.writeInt(out, entry[0]);
                PacketIO.writeShort(out, (short) entry[1]);
            }
            PacketIO.writeInt(out, exp);
            PacketIO.writeInt(out, pendingTrain);
            PacketIO.writeInt(out, totalSpent);
        }
        PacketIO.writeInt(out, speedBonus);
        PacketIO.writeInt(out, staminaBonus);
        PacketIO.writeInt(out, trainingBonus);
        if (status == 2) {
            PacketIO.writeByte(out, (byte) pendingEvent);
            PacketIO.writeInt(out, pendingValue);
            PacketIO.writeByte(out, (byte) trainingLevel);
            PacketIO.writeByte(out, (byte) racePhase);
            PacketIO.writeByte(out, (byte) lastTrain);
            PacketIO.writeByte(out, (byte) lastRace);
            PacketIO.writeShort(out, (short) lastHealth);
        }
        PacketIO.writeInt(out, mood);
        PacketIO.writeShort(out, (short) healthPoints);
        PacketIO.writeShort(out, (short) ageDays);
        if (hasFlag(64)) {
            PacketIO.writeInt(out, extraValue);
        }
    }

    public final int getAbility(int idx) {
        return abilityLevels[idx];
    }

    @Override
    public final boolean isReady() {
        return status == 0;
    }

    public final int getStat(int idx) {
        return stats[idx];
    }

    /**
     * When mood holds a horse index, the record key is the factor name for ageDays, a tab, and
     * that horse's name; with mood -1 the key stays empty. The method then sets status 1 and
     * grants skillTable with notices on.
     */
    public final void submitRecord() {
        String key = "";
        if (mood != -1) {
            Horse h = (Horse) gameData.horses.elementAt(mood);
            key = Factor.getFactorName(ageDays) + "\t" + h.name;
        }
        setStatus(1);
        gameData.grantRewards(skillTable, true, key, null, 0);
    }

    @Override
    public final boolean tryStart() {
        // Succeeds only when trainingTable's requirements are met, and only then records and
        // rewards the apprentice through submitRecord().
        boolean ok = gameData.meetsRequirements(trainingTable);
        if (ok) submitRecord();
        return ok;
    }

    public final int getRaceBase() {
        return growthTable[0][1];
    }

    /**
     * Type 2 scales stats[1] by 1.5 and halves any part above 200: stats[1]=200 gives 300, then
     * 200 + 100/2 = 250. Types 3 and 5 use stats[2] in full or halved, type 4 uses stats[3], and
     * every other type returns 0.
     */
    public final int getTrainingBonus(int type) {
        int result;
        if (type == 3) {
            result = stats[2];
        } else if (type == 2) {
            result = stats[1] * 150 / 100;
            if (result > 200) {
                result = result - 200;
                result = result / 2 + 200;
            }
        } else if (type == 5) {
            result = stats[2] / 2;
        } else if (type == 4) {
            result = stats[3];
        } else {
            result = 0;
        }
        return result;
    }

    public final int getCap() {
        int cap = 100;
        if (maxOffset != -1) cap = maxOffset;
        return cap;
    }

    public final String getBreed() {
        return breed;
    }

    public final int getDoubleBase() {
        return base * 2;
    }

    public final int getBase() {
        return base;
    }

    /**
     * Buckets the score: up to 2 gives 1, 3 to 5 keeps the default 2, 6 to 9 gives 3, 10 to 13
     * gives 4, and above 13 gives 6. For example, a score of 7 gives tier 3.
     */
    public final int getRankTier() {
        int tier = 2;
        if (score <= 2) tier = 1;
        else if (score <= 5) {
            // tier 2
        } else if (score <= 9) {
            tier = 3;
        } else if (score <= 13) {
            tier = 4;
        } else {
            tier = 6;
        }
        return tier;
    }
}
