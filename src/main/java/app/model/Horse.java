/*
 * Holds one horse's appearance, pedigree, sixteen stats with caps, skills, race records and
 * lifecycle state, built from a tab-separated row, copied from another horse, or bred by
 * createOffspring from a dam and a Factor. getStat adds skill bonuses gathered by collectItems to
 * the raw stat. changeStat clamps changes against getCap and can move the horse through
 * nextCondition and applyEvent, which post ActionKeys and call rebuildParts to refresh the sprite
 * part lists. load reads exactly what save writes, with optional sections chosen by state (2, 3,
 * 4) and isFoal. The static game is assigned only by the text-row constructor, so that constructor
 * must run once before the others or any method that reads it; ratingBuffer and itemBuffers are
 * shared scratch arrays that later calls overwrite.
 */
package app.model;

import app.core.ArrayUtil;
import app.core.GameState;
import app.map.ActionKey;
import app.map.GameScreen;
import game.ai.Unit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.math.MathUtil;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

public final class Horse extends FlaggedEntry
{
    public static boolean eventsEnabled;
    public static int nextHorseId;
    /**
     * Assigned only in the text-row constructor. resetState, load and most other methods read it
     * without a null check, so at least one text-row construction must come first.
     */
    private static GameState game;

    /**
     * Sixteen labels, one per stat index used by stats, statCaps, unitStats and birthStats.
     */
    public static final String[] energyNames = {"精力", "疲劳度",  "体力", "速度",
            "灵巧", "瞬发",  "毅力", "起跑",
            "智慧", "体质",  "状态", "情绪",
            "负伤", "草坪", "沙土", "记忆"
    };

    /**
     * Same sixteen-slot order as energyNames; the two tables differ only at index 1.
     */
    public static final String[] shortEnergyNames = {"精力", "疲劳",  "体力", "速度",
            "灵巧", "瞬发",  "毅力", "起跑",
            "智慧", "体质",  "状态", "情绪",
            "负伤", "草坪", "沙土", "记忆"
    };

    // Per stat: {lower is better, limited by cap, surface, trained, fatigue-like, default cap}
    public static final int[][] unitStats = {{0, 0, 0, 0, 0, 100}, {1, 0, 0, 0, 1, 100}, {0, 1, 0, 0, 0, 999},
            {0, 1, 0, 0, 0, 999}, {0, 1, 0, 0, 0, 999}, {0, 1, 0, 0, 0, 999},
            {0, 0, 0, 1, 0, 300}, {0, 0, 0, 1, 0, 300}, {0, 0, 0, 1, 0, 300},
            {0, 0, 0, 1, 0, 300}, {0, 0, 0, 0, 0, 100}, {0, 0, 0, 0, 0, 100},
            {1, 0, 0, 0, 1, 100}, {0, 0, 1, 0, 0, 130}, {0, 0, 1, 0, 0, 130},
            {0, 0, 0, 0, 0, 9}};

    /**
     * Stats 2 to 5, the set buildComment averages, ranks and checks for strength and weakness
     * lines. trainIndexesC holds the same indexes, and D adds the two surface stats 13 and 14.
     */
    public static final int[] trainIndexesA = {2, 3, 4, 5};
    public static final int[] trainIndexesB = {6, 7, 8, 9};
    public static final int[] trainIndexesC = {2, 3, 4, 5};
    public static final int[] trainIndexesD = {6, 7, 8, 9, 13, 14};
    public static final int[] trainIndexesE = {13, 14};
    private static int[] playerIds = {1, 2, 3, 4, 5};
    /**
     * Indexed by the condition value 0 to 3 that applyEvent stores and nextCondition returns.
     */
    public static final String[] conditionNames = {"\u5065\u5eb7", "\u6d88\u8017", "\u9aa8\u6298", "\u6b7b\u4ea1"};
    /**
     * applyEvent reads column 1 of the row for the new condition and uses it as both stat 12 and
     * its cap: 60 for condition 1 and 120 for condition 2.
     */
    public static final int[][] conditionRanges = {{100, 0}, {80, 60}, {70, 120}, {0, 990}};
    public static final int[][] gradePairs = {{4, 5}, {2, 3}, {0, 1}};
    private static String[] genderNames = {"\u7261", "\u725d"};
    private static String[] coatNames = {"\u9e7f\u6bdb", "\u6817\u6bdb", "\u9ed1\u9e7f\u6bdb", "\u82a6\u6bdb", "\u9752\u6bdb",
            "\u767d\u6bdb"};
    public static final int[] coatWeights = {100, 100, 90, 60, 80, 10};
    private static String[] maneColorNames = {"\u91d1", "\u8336", "\u767d", "\u9ec4", "\u9ed1"};
    public static final int[] maneColorWeights = {50, 100, 10, 80, 100};
    public static final String[] silkColorNames = {"\u9ec4", "\u7d2b", "\u7eff", "\u7ea2", "\u6a59", "\u6c34", "\u84dd", "\u9ed1",
            "\u767d"};
    /**
     * A permutation of 0 to 8, giving an order over the nine silkColorNames entries.
     */
    public static final int[] silkColorOrder = {8, 7, 3, 6, 0, 2, 4, 1, 5};
    /**
     * Three entries, one per titleMark value 0 to 2 that inheritFromParents can roll.
     */
    private static String[] titleNames = {"\u661f", "\u6770\u4f5c", "\u6d41\u661f"};
    /**
     * Upper bounds of the twelve tiers in tierOf.
     */
    private static int[] tierBounds = {50, 70, 100, 120, 150, 170, 200, 220, 250, 270, 290, 300};
    /**
     * Four entries, one per runningStyle value 0 to 3 that pickStyle returns; styleDescriptions
     * runs parallel to it.
     */
    public static final String[] styleNames = {"\u9003\u8dd1", "\u5148\u884c", "\u5012\u9000", "\u8ffd\u901f "};
    public static final String[] styleDescriptions = {"\u4ece\u4e00\u5f00\u59cb\u5c31\u6b7b\u5b88\u7b2c\u4e00\u4f4d",
            "\u7ef4\u6301\u5728\u7b2c\u4e00\u96c6\u56e2\uff0c\u6700\u540e\u518d\u8d85\u8d8a",
            "\u5728\u540e\u65b9\u96c6\u56e2\u5f85\u673a\uff0c\u7136\u540e\u6162\u6162\u8ffd\u4e0a",
            "\u4ece\u6700\u540e\u4e00\u540d\u4e00\u53e3\u6c14\u51b2\u5230\u524d\u9762"};
    /**
     * Empty, so the heads and tails lists in generateName hold only the coat and title words it
     * adds itself.
     */
    private static String[] namePrefixes = new String[0];
    private static String[] nameSuffixes = new String[0];
    private static int[][] growthTable = {{240, 140, 150, 150, 10, 110}, {260, 160, 200, 160, 20, 120},
            {280, 180, 250, 170, 30, 130}, {300, 200, 300, 180, 40, 140}};
    // State byte of the next horse, read too early while looking for birth data
    private static int[] pendingState = null;
    public static final String[] markSymbols = {"\u00d7", "\u25b3", "\u25cb", "\u25ce"};
    /**
     * Every computeRatings call returns this same array, so a later call on any horse overwrites
     * the ratings an earlier caller still holds.
     */
    private static int[] ratingBuffer = new int[3];
    /**
     * Cache indexed by row count and grown by collectItems; entry n is an n-by-4 array reused for
     * every horse with n skill rows.
     */
    private static int[][][] itemBuffers = new int[0][][];

    public int ageTimer;
    /**
     * createOffspring sets this from a random birth moment; describeGrowth reads it, and it is
     * saved only when isFoal is true in state 2.
     */
    public int ageLimit;
    /**
     * resetState sets this to -1; it is saved as an int only in state 2.
     */
    public int entryId;
    /**
     * One repeat count per quest, allocated when the horse enters state 2. computeEffects cuts the
     * gain by a quarter for each repeat.
     */
    public int[] trainingCounts;
    public int auxValue;
    /** Jockey (character index) picked to ride this horse. */
    public int jockeyIndex;
    public int paceLevel;
    public int[] raceResults;
    /**
     * Rows of {factor id, level}. refreshItems and load subtract each row's factor value from
     * either the cap or the stat, depending on unitStats column 1.
     */
    public int[][] inheritedFactors;
    public boolean[] titleFlags;
    /**
     * Both arrays are indexed by trainee slot and sized from game.trainees. save writes only the
     * positive entries, with the index as a byte.
     */
    public int[] raceRecords;
    public int[] raceWins;
    public int winCount;
    public int placeCount;
    public long earnings;
    public int streak;
    /**
     * Condition 0 to 3. When it is nonzero, losses on stat 12 in changeStat can reach zero and
     * reset it to 0 through applyEvent. rebuildParts adds an overlay part for conditions 1 and 2.
     */
    public int condition;
    public int conditionTarget;
    public float speedRating;
    public float staminaRating;
    /**
     * Sixteen values rolled by createOffspring. load treats a leading length byte of 16 as the
     * sign that this birth block is present.
     */
    private int[] birthStats;
    private int[] damCaps;
    private int damValueA;
    private int damValueB;
    private int[][] damItems;
    /**
     * createOffspring moves the dam's pendingEvent here and then sets the dam's value to -1.
     */
    private int damPendingEvent;
    /**
     * This field and the six below it are saved only in state 2. resetPending sets them to -1 or
     * 0, with -1 marking no pending event.
     */
    private int pendingEvent;
    private int pendingTime;
    private int pendingSlot;
    private int pendingLevel;
    private int pendingTarget;
    private int pendingSource;
    private int pendingAmount;
    public float[] courseScores;
    /**
     * Two race slots plus targetIndex; setState clears all three to -1 whenever the state changes
     * away from 2.
     */
    public int[] targetRaces;
    public int targetIndex;
    public int[] damStats;
    public int[][] damFactors;
    public boolean matingBooked;
    public boolean isFoal;
    /**
     * Four flags that become layer-1 parts 160 to 163 in rebuildParts.
     */
    public boolean[] markings = new boolean[4];
    /**
     * -1 means none. Otherwise 0 to 2, which adds layer-0 part 160 plus the mark and also feeds
     * generateName.
     */
    public int titleMark = -1;
    public int maneType = -1;
    public int faceType = -1;
    private int faceFront = -1;
    private int faceBack = -1;
    public int tailType = -1;
    private int headPart = -1;
    private int bodyPart = -1;
    /**
     * Each array holds one int array per layer, 0 and 1, and rebuildParts refills both.
     * partsWithMane also includes the mane part.
     */
    public int[][] partsWithoutMane;
    public int[][] partsWithMane;
    public String name;
    /**
     * Value 1 adds the coat-dependent part 210 to 215 and part 186 in rebuildParts.
     */
    public int horseType;
    public int age;
    public int frontType;
    private int backType;
    public int coat;
    public int lineId;
    /**
     * Rows of {kind, index}. Kind 0 indexes game.factors, kind 1 indexes game.horses, and -1 means
     * none (see getParent). Rows 0 and 1 are the dam and sire. load reads exactly six rows.
     */
    public int[][] pedigree;
    public int grade;
    /**
     * A value of -1 means the default cap from unitStats column 5, which getCap substitutes. In
     * state 4, load makes this the same array as stats.
     */
    public int[] statCaps;
    public int[] stats;
    /**
     * Rows of {skill index, level}. refreshItems rebuilds them sorted by skill index, with zero
     * levels dropped.
     */
    public int[][] skills;
    public int runningStyle;
    public int value;
    /**
     * save and load branch on this: 2 and 3 carry matingBooked, 2 carries the per-race, foal and
     * pending blocks, and 4 omits the caps block.
     */
    public int state;
    public boolean isNew;
    private int stateTime;
    private String comment;
    public int restLevel;
    public boolean recovering;
    /**
     * Sized by stat 15 in resetState; -1 marks an empty slot.
     */
    public int[] equippedSkills;

    /**
     * Only slot and the part arrays are set before resetState. stats is still null, so getStat(15)
     * returns 0 and equippedSkills is empty. runningStyle is still 0, so pickStyle is not called.
     */
    public Horse(final int index)
    {
        this.partsWithoutMane = new int[2][0];
        this.partsWithMane = new int[2][0];
        this.slot = index;
        this.resetState();
    }

    /**
     * Arrays are copied with ArrayUtil so the new horse does not edit the source's pedigree,
     * stats, caps or skills.
     */
    public Horse(final int index, final Horse horse)
    {
        this.partsWithoutMane = new int[2][0];
        this.partsWithMane = new int[2][0];
        this.slot = index;
        this.name = horse.name;
        this.horseType = horse.horseType;
        this.age = horse.age;
        this.frontType = horse.frontType;
        this.backType = horse.backType;
        this.coat = horse.coat;
        this.faceType = horse.faceType;
        this.faceFront = horse.faceFront;
        this.faceBack = horse.faceBack;
        this.maneType = horse.maneType;
        this.tailType = horse.tailType;
        this.titleMark = horse.titleMark;
        System.arraycopy(horse.markings, 0, this.markings, 0, this.markings.length);
        this.headPart = horse.headPart;
        this.bodyPart = horse.bodyPart;
        this.lineId = horse.lineId;
        this.pedigree = ArrayUtil.copyDeep(horse.pedigree);
        this.grade = horse.grade;
        this.statCaps = ArrayUtil.copy(horse.statCaps);
        this.stats = ArrayUtil.copy(horse.stats);
        this.skills = ArrayUtil.copyDeep(horse.skills);
        this.runningStyle = horse.runningStyle;
        this.value = horse.value;
        this.state = horse.state;
        this.isNew = horse.isNew;
        this.stateTime = horse.stateTime;
        this.comment = horse.comment;
        this.flags = horse.flags;
        this.restLevel = horse.restLevel;
        this.recovering = horse.recovering;
        // Resets records, targets, counters and inheritedFactors instead of copying them. It also
        // overwrites the restLevel and recovering values copied above with 1 and true.
        this.resetState();
        // Copied after resetState, which would otherwise replace it with a fresh -1-filled array
        // sized by stat 15.
        this.equippedSkills = ArrayUtil.copy(horse.equippedSkills);
    }

    public Horse(final int index, final String s)
    {
        this.partsWithoutMane = new int[2][0];
        this.partsWithMane = new int[2][0];
        this.slot = index;
        if (Horse.game == null)
        {
            Horse.game = GameState.getInstance();
        }
        // The row needs at least 24 tab-separated columns, 0 to 23. Columns 12, 16, 18 and 19 are
        // parsed as int lists or tables rather than single numbers.
        final String[] columns = StringUtil.split(s, "\t", true);
        this.name = columns[0];
        this.horseType = Integer.parseInt(columns[1]);
        this.age = Integer.parseInt(columns[2]);
        this.frontType = Integer.parseInt(columns[3]);
        this.backType = Integer.parseInt(columns[4]);
        this.coat = Integer.parseInt(columns[5]);
        this.faceType = Integer.parseInt(columns[6]);
        this.faceFront = Integer.parseInt(columns[7]);
        this.faceBack = Integer.parseInt(columns[8]);
        this.maneType = Integer.parseInt(columns[9]);
        this.tailType = Integer.parseInt(columns[10]);
        this.titleMark = Integer.parseInt(columns[11]);
        final int[] marks = ArrayUtil.parseInts(columns[12]);
        // The marks list may be shorter than markings; it must not be longer than four.
        for (int i = 0; i < marks.length; ++i)
        {
            this.markings[i] = (marks[i] == 1);
        }
        this.headPart = Integer.parseInt(columns[13]);
        this.bodyPart = Integer.parseInt(columns[14]);
        this.lineId = Integer.parseInt(columns[15]);
        this.pedigree = ArrayUtil.parseIntTable(columns[16]);
        this.grade = Integer.parseInt(columns[17]);
        // Each row is {current value, cap}. The row count sets the length of both stats and
        // statCaps.
        final int[][] statTable = ArrayUtil.parseIntTable(columns[18]);
        this.statCaps = new int[statTable.length];
        this.stats = new int[statTable.length];
        for (int j = 0; j < statTable.length; ++j)
        {
            this.stats[j] = statTable[j][0];
            this.statCaps[j] = statTable[j][1];
        }
        this.skills = ArrayUtil.parseIntTable(columns[19]);
        this.runningStyle = Integer.parseInt(columns[20]);
        this.value = Integer.parseInt(columns[21]);
        this.comment = columns[22];
        this.flags = Integer.parseInt(columns[23]);
        this.stateTime = 0;
        this.resetState();
    }

    /**
     * Maps a value to tier 0 to 11 against tierBounds. Cap-limited stats are scaled as if out of
     * 400, others out of their default cap: speed 200 gives 200 * 300 / 400 = 150, tier 4; stat 6
     * at 150 gives 150 * 300 / 300 = 150, also tier 4. Anything above 290 is tier 11.
     */
    public static int tierOf(final int stat, final int amount)
    {
        final int limit = Horse.unitStats[stat][5];
        final int scaled = amount * 300 / ((Horse.unitStats[stat][1] == 1) ? 400 : limit);
        for (int i = 0; i < Horse.tierBounds.length; ++i)
        {
            if (scaled <= Horse.tierBounds[i])
            {
                return i;
            }
        }
        return 11;
    }

    /**
     * Builds a foal from a copy of the dam: it rerolls stats, value, markings and name, shifts the
     * pedigree, sets a birth timer, stores dam snapshots for the birth data, and finally enters
     * state 2.
     */
    public static Horse createOffspring(final Horse dam, final Factor sire)
    {
        final GameState gameState = GameState.getInstance();
        final Horse foal = new Horse(gameState.horses.size(), dam);
        // Provisional name only. generateName replaces it further down, once the pedigree rows it
        // reads are in place.
        foal.name = "产马" + (gameState.progress.values[32] + 1);
        foal.horseType = 0;
        foal.age = 0;
        foal.lineId = dam.lineId;
        foal.isFoal = true;
        foal.ageTimer = 0;
        foal.runningStyle = dam.runningStyle;
        foal.grade = 1;
        foal.restLevel = 1;
        foal.stateTime = 0;
        foal.isNew = true;
        foal.skills = new int[0][];
        foal.equippedSkills = new int[0];
        foal.inheritedFactors = new int[0][];
        foal.birthStats = new int[16];
        // Stat 0 takes the cap copied from the dam; it is overwritten again below, but
        // birthStats[0] keeps this value. Stats 2 to 9 become 5 to 10 percent of the dam's value,
        // at least 1: a dam with 400 and a roll of 3 gives 400 * 8 / 100 = 32. Stat 10 starts at
        // 50, stats 13 and 14 at 100, and the rest at 0.
        for (int i = 0; i < 16; ++i)
        {
            int stat;
            switch (i)
            {
                case 0:
                {
                    stat = foal.getCap(i);
                    break;
                }
                case 1:
                case 11:
                case 12:
                case 15:
                {
                    stat = 0;
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                {
                    stat = GameState.max(foal.stats[i] * (ArrayUtil.random(6) + 5) / 100, 1);
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                {
                    stat = GameState.max(foal.stats[i] * (ArrayUtil.random(6) + 5) / 100, 1);
                    break;
                }
                case 10:
                {
                    stat = 50;
                    break;
                }
                case 13:
                case 14:
                {
                    stat = 100;
                    break;
                }
                default:
                {
                    stat = 0;
                    break;
                }
            }
            foal.stats[i] = stat;
            foal.birthStats[i] = stat;
        }
        // Value is the dam's value divided by 100, with the part above 10000 halved, rounded down
        // to hundreds, and at least 1000. For a dam worth 1500000: 15000, then 12500, then 12500.
        // For a dam worth 50000: 500, which becomes 1000.
        foal.value = dam.value / 100;
        if (foal.value > 10000)
        {
            foal.value = (foal.value - 10000) / 2 + 10000;
        }
        foal.value = GameState.max(foal.value / 100 * 100, 1000);
        for (int j = 0; j < foal.markings.length; ++j)
        {
            foal.markings[j] = (ArrayUtil.random(2) == 0);
        }
        // Shifts the dam's pedigree down two rows, so her rows 0 to 3 become the foal's rows 2 to
        // 5. Rows 0 and 1 are then set to the dam as a horse link and the sire as a factor link.
        final int[][] array = new int[foal.pedigree.length][];
        System.arraycopy(foal.pedigree, 0, array, 2, array.length - 2);
        array[0] = new int[]{1, dam.slot};
        array[1] = new int[]{0, sire.slot};
        foal.pedigree = array;
        // The birth moment falls between 21600 and 57599 in a 345600-unit cycle. If it has passed,
        // the wait runs through the next cycle. For example, with time 100000 and birth 30000:
        // 30000 + 245600 + 1036800 = 1312400.
        final int birthTime = ArrayUtil.random(36000) + 21600;
        foal.ageTimer = 0;
        foal.ageLimit = 1036800;
        if (gameState.currentTime() < birthTime)
        {
            foal.ageLimit = birthTime - gameState.currentTime() + foal.ageLimit;
        }
        else
        {
            foal.ageLimit = birthTime + (345600 - gameState.currentTime()) + foal.ageLimit;
        }
        foal.name = generateName(foal, null);
        // The new stat 0 cap is the dam's cap plus 10 if it is 20 or less, otherwise plus 2, and
        // at most 99. A cap of 15 gives 25, and 98 gives 99.
        int vitality = dam.statCaps[0];
        if (vitality <= 20)
        {
            vitality += 10;
        }
        else
        {
            vitality += 2;
        }
        final int cap = GameState.min(vitality, 99);
        foal.statCaps[0] = cap;
        foal.stats[0] = cap;
        foal.damStats = ArrayUtil.copy(dam.stats);
        foal.damCaps = ArrayUtil.copy(dam.statCaps);
        foal.damValueA = dam.damValueA;
        foal.damValueB = dam.damValueB;
        foal.damFactors = ArrayUtil.copyDeep(dam.inheritedFactors);
        foal.damItems = ArrayUtil.copyDeep(dam.collectItems());
        foal.damPendingEvent = dam.pendingEvent;
        dam.pendingEvent = -1;
        // setState(2) allocates the per-race arrays and resets the pending fields, which is why
        // the dam's event was copied to damPendingEvent first.
        foal.setState(2);
        foal.rebuildParts();
        return foal;
    }

    // Appends a number to the name until no other horse uses it; null if it gets too wide
    private static String uniqueName(final Horse self, final String base, final Vector vector)
    {
        // Tries base, then base2, base3 and so on, checking the given list before game.horses and
        // ignoring self. Only the first free candidate is measured: if it is wider than 12, null
        // is returned without trying more suffixes.
        int suffix = 1;
        String candidate = base;
        while (true)
        {
            boolean taken = false;
            if (vector != null)
            {
                for (int i = 0; i < vector.size(); ++i)
                {
                    final Horse horse = (Horse) vector.elementAt(i);
                    if (horse != self && horse.name.equals(candidate))
                    {
                        taken = true;
                        break;
                    }
                }
            }
            if (!taken)
            {
                for (int i = 0; i < Horse.game.horses.size(); ++i)
                {
                    final Horse horse = (Horse) Horse.game.horses.elementAt(i);
                    if (horse != self && horse.name.equals(candidate))
                    {
                        taken = true;
                        break;
                    }
                }
            }
            if (!taken)
            {
                return GameState.textWidth(candidate) <= 12 ? candidate : null;
            }
            ++suffix;
            candidate = base + String.valueOf(suffix);
        }
    }

    /**
     * Combines a start word from one parent's Factor with an end word from the other's, in both
     * directions, and returns a random unique, narrow-enough result. It falls back to the horse's
     * own line name when there is no candidate.
     */
    public static String generateName(final Horse horse, final Vector vector)
    {
        final GameState gameState = GameState.getInstance();
        final Vector<String> heads = new Vector<String>();
        for (int i = 0; i < Horse.namePrefixes.length; ++i)
        {
            heads.addElement(Horse.namePrefixes[i]);
        }
        // At most one coat word and one title word are added to the start list, and titleMark 1
        // adds an end word below. Coats 0 to 5 each add their own word.
        if (horse.coat == 0)
        {
            heads.addElement(Strings.translate("影"));
        }
        if (horse.coat == 1)
        {
            heads.addElement(Strings.translate("栗"));
        }
        if (horse.coat == 2)
        {
            heads.addElement(Strings.translate("黑"));
        }
        if (horse.coat == 3)
        {
            heads.addElement(Strings.translate("足"));
        }
        if (horse.coat == 4)
        {
            heads.addElement(Strings.translate("蓝"));
        }
        if (horse.coat == 5)
        {
            heads.addElement(Strings.translate("白"));
        }
        if (horse.titleMark == 0)
        {
            heads.addElement(Strings.translate("星"));
        }
        if (horse.titleMark == 2)
        {
            heads.addElement(Strings.translate("流失"));
        }
        final Vector<String> tails = new Vector<String>();
        for (int i = 0; i < Horse.nameSuffixes.length; ++i)
        {
            tails.addElement(Horse.nameSuffixes[i]);
        }
        if (horse.titleMark == 1)
        {
            tails.addElement(Strings.translate("大作"));
        }
        final Factor[] array = new Factor[2];
        for (int k = 0; k < array.length; ++k)
        {
            // Kind 0 takes the factor directly, and kind 1 takes the factor of the linked horse's
            // line. Any other kind leaves null, which then falls back to the horse's own lineId
            // factor.
            if (horse.pedigree[k][0] == 0)
            {
                array[k] = gameState.factors[horse.pedigree[k][1]];
            }
            else if (horse.pedigree[k][0] == 1)
            {
                array[k] = gameState.factors[((Horse) gameState.horses.elementAt(horse.pedigree[k][1])).lineId];
            }
            if (array[k] == null)
            {
                array[k] = gameState.factors[horse.lineId];
            }
        }
        final Vector<String> preferred = new Vector<String>();
        Vector<String> candidates = new Vector<String>();
        for (int l = 0; l < array.length; ++l)
        {
            final Factor factor = array[l];
            final Factor factor2 = array[(l + 1) % 2];
            final String[] array2 = factor.parts[0];
            final String[] array3 = factor2.parts[1];
            for (int n = 0; n < array2.length + heads.size(); ++n)
            {
                String string;
                if (n < array2.length)
                {
                    string = array2[n];
                }
                else
                {
                    string = heads.elementAt(n - array2.length);
                }
                // A start word loses its final character if it ends in either listed marker. When
                // the start's last character equals the end's first, that character is kept once,
                // so "ab" and "bc" give "abc". Identical halves are skipped.
                if (string.endsWith("素") || string.endsWith("ｰ"))
                {
                    string = string.substring(0, string.length() - 1);
                }
                for (int n2 = 0; n2 < array3.length + tails.size(); ++n2)
                {
                    String string2;
                    if (n2 < array3.length)
                    {
                        string2 = array3[n2];
                    }
                    else
                    {
                        string2 = tails.elementAt(n2 - array3.length);
                    }
                    if (string.length() > 0 && string2.length() > 0 && string.charAt(string.length() - 1) == string2.charAt(0))
                    {
                        string2 = string2.substring(1);
                    }
                    if (!string.equals(string2))
                    {
                        final String unique = uniqueName(horse, string + string2, vector);
                        if (unique != null)
                        {
                            candidates.addElement(unique);
                        }
                    }
                }
            }
        }
        if (preferred.size() != 0)
        {
            candidates = preferred;
        }
        String s3;
        if (candidates.size() > 0)
        {
            // Picks uniformly among all candidates. The same combined name may appear more than
            // once, which weights it higher.
            s3 = candidates.elementAt(ArrayUtil.random(candidates.size()));
        }
        else
        {
            s3 = uniqueName(horse, gameState.factors[horse.lineId].name, vector);
        }
        return s3;
    }

    public static String buildComment(final Trainee trainee, final int n, final Horse horse, final int[] array, final int[][] array2)
    {
        final boolean singleEntry = trainee.candidateRows().length == 1;
        Horse favourite = null;
        // favourite is the entry with 0 in column 6; the branch for column 6 = 1 reads its name, so
        // the table must then hold such a row.
        for (int i = 0; i < array2.length; ++i)
        {
            if (array2[i][6] == 0)
            {
                favourite = (Horse) Horse.game.horses.elementAt(array2[i][1]);
                break;
            }
        }
        String s = null;
        // A note of weight 1000 crowds out every strength option, since pickWeighted keeps only
        // options within 100 of the heaviest.
        if (n != -1 && trainee.notes[n].length() > 0)
        {
            s = trainee.notes[n];
        }
        // meanStat is the mean of stats 2 to 5 and topStat the highest; only stats at or above the
        // mean give strength lines.
        final int meanStat = (horse.getStat(2) + horse.getStat(3) + horse.getStat(5) + horse.getStat(4)) / 4;
        // For example, stats 2 to 5 of 200, 300, 250 and 250 give meanStat 250 and topStat 300.
        // Stats 3, 4 and 5 produce strength options, while stat 2 does not.
        int topStat = 0;
        for (int j = 0; j < Horse.trainIndexesA.length; ++j)
        {
            final int b2 = horse.getStat(Horse.trainIndexesA[j]);
            if (b2 > topStat)
            {
                topStat = b2;
            }
        }
        int chapterWins = -1;
        Chapter chapter = null;
        if (trainee.eventId != -1)
        {
            chapter = Horse.game.chapters[trainee.eventId];
            chapterWins = 0;
            for (int k = 0; k < chapter.courses.length; ++k)
            {
                if (horse.raceWins[chapter.courses[k].slot] > 0)
                {
                    ++chapterWins;
                }
            }
        }
        final int n5 = trainee.surface();
        // surfaceAptitude returns 100 for horses outside state 2, so the surface remarks at 105
        // and above or 95 and below apply only to horses in state 2.
        final int d = horse.surfaceAptitude(n5, trainee.trackCondition());
        final Vector[] array3 = new Vector[2];
        for (int l = 0; l < array3.length; ++l)
        {
            array3[l] = new Vector();
            final Vector vector = array3[l];
            if (l == 0)
            {
                if (s != null)
                {
                    addTextOption(vector, s, 1000);
                }
                for (int n6 = 0; n6 < Horse.trainIndexesA.length; ++n6)
                {
                    final int n7 = Horse.trainIndexesA[n6];
                    final int b3 = horse.getStat(n7);
                    if (b3 >= meanStat)
                    {
                        final int a = MathUtil.interpolate(10, 100, topStat - meanStat, b3 - meanStat, 0);
                        if (a != 0)
                        {
                            if (n7 == 2)
                            {
                                final int a2 = ArrayUtil.random(3);
                                if (a2 == 0)
                                {
                                    addTextOption(vector, Strings.translate("\u5145\u8db3\u7684\u4f53\u529b\u80fd\u6291\u5236\u5176\u5b83\u9a6c\u7684\u53d1\u6325\u5417\u3002"), a);
                                }
                                if (a2 == 1)
                                {
                                    addTextOption(vector, Strings.translate("\u5f15\u4ee5\u4e3a\u50b2\u7684\u4f53\u529b\u76f4\u5230\u6700\u540e\u90fd\u503c\u5f97\u671f\u5f85\u3002"), a);
                                }
                                if (a2 == 2)
                                {
                                    addTextOption(vector, Strings.translate("\u62e5\u6709\u7528\u4e0d\u5c3d\u7684\u4f53\u529b\u3002"), a);
                                }
                            }
                            if (n7 == 3)
                            {
                                final int a3 = ArrayUtil.random(3);
                                if (a3 == 0)
                                {
                                    addTextOption(vector, Strings.translate("\u62e5\u6709\u826f\u597d\u811a\u578b\u7684\u9a6c\uff0c\u76f4\u9053\u662f\u4eae\u70b9\u3002"), a);
                                }
                                if (a3 == 1)
                                {
                                    addTextOption(vector, Strings.translate("\u56e0\u8c03\u6559\u5f88\u597d\u5728\u8bc4\u5224\u4e2d\u83b7\u5f97\u5f88\u9ad8\u8bc4\u4ef7\u7684\u9a6c\u3002"), a);
                                }
                                if (a3 == 2)
                                {
                                    addTextOption(vector, Strings.translate("\u5728\u901f\u5ea6\u6bd4\u8d5b\u4e2d\u80fd\u62d4\u5f97\u5934\u7b79\u3002"), a);
                                }
                            }
                            if (n7 == 5)
                            {
                                final int a4 = ArrayUtil.random(3);
                                if (a4 == 0)
                                {
                                    addTextOption(vector, Strings.translate("\u7528\u654f\u6377\u7684\u672b\u811a\u7784\u51c6\u80dc\u5229\u3002"), a);
                                }
                                if (a4 == 1)
                                {
                                    addTextOption(vector, Strings.translate("\u5341\u5206\u671f\u5f85\u6700\u540e\u76f4\u9053\u51b2\u523a\u7684\u7206\u53d1\u529b\u3002"), a);
                                }
                                if (a4 == 2)
                                {
                                    addTextOption(vector, Strings.translate("\u4e2a\u6027\u5341\u8db3\uff0c\u901a\u8fc7\u52a0\u901f\u6765\u51b3\u4e00\u80dc\u8d1f\u3002"), a);
                                }
                            }
                            if (n7 == 4)
                            {
                                final int a5 = ArrayUtil.random(3);
                                if (a5 == 0)
                                {
                                    addTextOption(vector, Strings.translate("\u8eab\u4f53\u67d4\u8f6f\uff0c\u4f4e\u6d88\u8017\u3002"), a);
                                }
                                if (a5 == 1)
                                {
                                    addTextOption(vector, Strings.translate("\u516c\u8ba4\u64c5\u957f\u5f2f\u9053\u3002"), a);
                                }
                                if (a5 == 2)
                                {
                                    addTextOption(vector, Strings.translate("\u7528\u7ad9\u4f4d\u4e0a\u7684\u4f18\u52bf\u7784\u51c6\u7b2c\u4e00\u540d\u3002"), a);
                                }
                            }
                        }
                    }
                }
                if (d >= 105)
                {
                    final int n8 = MathUtil.interpolate(100, 150, 20, d - 105, 0);
                    if (n5 == 0)
                    {
                        addTextOption(vector, Strings.translate("\u5728\u62ff\u624b\u7684\u8349\u576a\u8dd1\u9053\u5c55\u73b0\u811a\u529b\u3002"), n8);
                    }
                    if (n5 == 1)
                    {
                        addTextOption(vector, Strings.translate("\u5728\u62ff\u624b\u6c99\u571f\u8dd1\u9053\u7784\u51c6\u7b2c\u4e00\u540d\u3002"), n8);
                    }
                }
            }
            else
            {
                // Rank remarks need column 6 of this horse's row to be 0 or 1, and more than one
                // candidate row in the race.
                if (array[6] == 0 && !singleEntry)
                {
                    final int a6 = ArrayUtil.random(2);
                    if (a6 == 0)
                    {
                        addTextOption(vector, Strings.translate("\u73b0\u5728\u4eba\u6c14\u6700\u9ad8\u7684\u672c\u547d\u9a6c\u3002"), 500);
                    }
                    if (a6 == 1)
                    {
                        addTextOption(vector, Strings.translate("\u73b0\u5728\u62e5\u6709\u538b\u5012\u6027\u7684\u4eba\u6c14\u3002"), 500);
                    }
                }
                if (array[6] == 1 && !singleEntry)
                {
                    final int a7 = ArrayUtil.random(2);
                    if (a7 == 0)
                    {
                        addTextOption(vector, GameScreen.formatLocalized("\u548c<0>\u7684\u80dc\u8d1f\u503c\u5f97\u671f\u5f85\u3002", favourite.name), 100);
                    }
                    if (a7 == 1)
                    {
                        addTextOption(vector, GameScreen.formatLocalized("<0>\u4e4b\u540e\u6392\u7b2c\u4e8c\u7684\u4eba\u6c14\u9a6c\u3002", favourite.name), 100);
                    }
                }
                if (chapterWins == 1)
                {
                    addTextOption(vector, Strings.translate("\u4eca\u5929\u80dc\u5229\u4f1a\u6709\u4e8c\u51a0\u3002\u5e26\u7740\u5de8\u5927\u7684\u68a6\u60f3\u6311\u6218\u6bd4\u8d5b\u3002"), 1000);
                }
                if (chapterWins == 2)
                {
                    addTextOption(vector, GameScreen.formatLocalized("\u4eca\u5929\u82e5\u80fd\u80dc\u5229\u7684\u8bdd\u5c31\u80fd\u8fbe\u6210<0>\u2026\u5c3d\u8bf7\u671f\u5f85\u7ed3\u679c\u3002", chapter.title), 1000);
                }
                // Condition and weakness remarks are added only in state 2.
                if (horse.state == 2)
                {
                    if (horse.condition == 1)
                    {
                        final int a8 = ArrayUtil.random(2);
                        if (a8 == 0)
                        {
                            addTextOption(vector, Strings.translate("\u4f3c\u4e4e\u6d88\u8017\u7684\u6709\u70b9\u591a\uff0c\u80fd\u5728\u7ec8\u70b9\u524d\u4fdd\u6301\u4f53\u529b\u5417\u3002"), 100);
                        }
                        if (a8 == 1)
                        {
                            addTextOption(vector, Strings.translate("\u8d8a\u6765\u8d8a\u75b2\u52b3\uff0c\u5df2\u7ecf\u6c57\u6c34\u6d94\u6d94\u3002"), 100);
                        }
                    }
                    if (horse.condition == 2)
                    {
                        final int a9 = ArrayUtil.random(2);
                        if (a9 == 0)
                        {
                            addTextOption(vector, Strings.translate("\u5e26\u7740\u4f24\u4e0a\u573a\u3002\u8981\u662f\u6ca1\u4e8b\u5c31\u597d\u4e86\u2026"), 500);
                        }
                        if (a9 == 1)
                        {
                            addTextOption(vector, Strings.translate("\u597d\u50cf\u4e00\u76f4\u5f88\u75db\u7684\u6837\u5b50\uff0c\u771f\u7684\u6ca1\u4e8b\u5417\uff1f"), 500);
                        }
                    }
                    for (int n11 = 0; n11 < Horse.trainIndexesA.length; ++n11)
                    {
                        final int n12 = Horse.trainIndexesA[n11];
                        final int b4 = horse.getStat(n12);
                        if (b4 < meanStat)
                        {
                            // Weakness lines need a stat below 60 percent of the mean. With a mean
                            // of 250 the threshold is 150, so a stat of 200 adds nothing.
                            final int n13 = (int) (meanStat * 0.6);
                            if (n13 > b4)
                            {
                                final int a10 = MathUtil.interpolate(200, 50, n13, b4, 0);
                                if (a10 != 0)
                                {
                                    if (n12 == 2)
                                    {
                                        final int a11 = ArrayUtil.random(2);
                                        if (a11 == 0)
                                        {
                                            addTextOption(vector, Strings.translate("\u4e0d\u8fc7\u4f53\u529b\u7684\u95ee\u9898\uff0c\u8fd8\u662f\u5f97\u95ee\u9a91\u624b\u5427\u3002"), a10);
                                        }
                                        if (a11 == 1)
                                        {
                                            addTextOption(vector, Strings.translate("\u4f53\u529b\u4e0d\u8db3\u7684\u95ee\u9898\u80fd\u5426\u514b\u670d\u5462\u3002"), a10);
                                        }
                                    }
                                    if (n12 == 3)
                                    {
                                        final int a12 = ArrayUtil.random(2);
                                        if (a12 == 0)
                                        {
                                            addTextOption(vector, Strings.translate("\u56e0\u4e3a\u4e0d\u662f\u9760\u901f\u5ea6\u53d6\u80dc\uff0c\u6240\u4ee5\u8981\u6ce8\u610f\u8ffd\u8d76\u7684\u9a6c\u3002"), a10);
                                        }
                                        if (a12 == 1)
                                        {
                                            addTextOption(vector, Strings.translate("\u64c5\u957f\u7684\u901f\u5ea6\u5982\u4eca\u6ca1\u6709\u4efb\u4f55\u4f18\u52bf\u3002"), a10);
                                        }
                                    }
                                    if (n12 == 5 && ArrayUtil.random(1) == 0)
                                    {
                                        addTextOption(vector, Strings.translate("\u4e0d\u8fc7\u6b20\u7f3a\u77ac\u53d1\u529b\u91cf\uff0c\u770b\u6765\u9700\u8981\u8bc0\u7a8d\u3002"), a10);
                                    }
                                    if (n12 == 4)
                                    {
                                        final int a14 = ArrayUtil.random(2);
                                        if (a14 == 0)
                                        {
                                            addTextOption(vector, Strings.translate("\u4e0d\u8fc7\u8f6c\u5f2f\u662f\u6700\u4e0d\u62ff\u624b\uff0c\u5728\u90a3\u4e3a\u6b62\u662f\u5426\u80fd\u9886\u5148\u5462\u3002"), a10);
                                        }
                                        if (a14 == 1)
                                        {
                                            addTextOption(vector, Strings.translate("\u6b20\u7f3a\u7075\u5de7\u6027\uff0c\u76f4\u9053\u4e4b\u524d\u7684\u5954\u8dd1\u8fd8\u9700\u8981\u4e0b\u529f\u592b\u3002"), a10);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (d <= 95)
                    {
                        final int n14 = MathUtil.interpolate(300, 100, 95, d, 0);
                        if (n5 == 0)
                        {
                            addTextOption(vector, Strings.translate("\u4e0d\u8fc7\u4e0d\u77e5\u9053\u5728\u8349\u576a\u4e0a\u80fd\u6709\u600e\u6837\u7684\u53d1\u6325\u3002"), n14);
                        }
                        if (n5 == 1)
                        {
                            addTextOption(vector, Strings.translate("\u4e0d\u8fc7\u9884\u60f3\u5230\u5728\u9700\u8981\u4f53\u529b\u7684\u6c99\u571f\u8dd1\u9053\u4e0a\u4f1a\u9762\u4e34\u82e6\u6218\u3002"), n14);
                        }
                    }
                }
            }
        }
        final String weighted = pickWeighted(array3[0]);
        final String weighted2 = pickWeighted(array3[1]);
        String string;
        if (weighted == null)
        {
            string = "";
        }
        else
        {
            string = weighted;
        }
        String s2 = string;
        if (weighted2 != null)
        {
            if (string.length() > 0)
            {
                s2 = string + "\n";
            }
            s2 += weighted2;
        }
        return s2;
    }

    // Picks a text by weight; only options within 100 of the heaviest one can be chosen
    private static String pickWeighted(final Vector vector)
    {
        final int[] array = new int[vector.size()];
        int n = 0;
        for (int i = 0; i < vector.size(); ++i)
        {
            array[i] = ((int[]) ((Object[]) vector.elementAt(i))[0])[0];
            if (n < array[i])
            {
                n = array[i];
            }
        }
        // Shifts weights down by the heaviest minus 100 and floors them at 0. {1000, 60, 100}
        // becomes {100, 0, 0}, and {150, 100, 60} becomes {100, 50, 10}. A -1 index from
        // weightedIndex gives null.
        final int b = GameState.max(n - 100, 0);
        for (int j = 0; j < array.length; ++j)
        {
            array[j] = GameState.max(array[j] - b, 0);
        }
        final int n3 = ArrayUtil.weightedIndex(array);
        return (n3 == -1) ? null : ((String) ((Object[]) vector.elementAt(n3))[1]);
    }

    private static void addOption(final Vector vector, final int layer, final int part)
    {
        // Same as addOptionOr with no fallback, so a part missing from its layer's set is not
        // added.
        addOptionOr(vector, layer, part, -1);
    }

    // Adds a sprite part of the given layer, falling back when that part does not exist
    private static void addOptionOr(final Vector vector, final int layer, int part, final int fallback)
    {
        // Only layers 0 and 1 are checked against partSets. A missing or null part falls back to
        // the fallback; -1 for both adds nothing, and an index already listed is not added again.
        // Front type 30 with coat 2 asks for part 32 and uses 30 if 32 is absent.
        if (layer == 0)
        {
            if (part != -1 && (Horse.game.partSets[0].parts.length <= part || Horse.game.partSets[0].parts[part] == null))
            {
                part = fallback;
            }
        }
        else if (layer == 1 && part != -1 && (Horse.game.partSets[1].parts.length <= part || Horse.game.partSets[1].parts[part] == null))
        {
            part = fallback;
        }
        int chosen;
        if (part != -1)
        {
            chosen = part;
        }
        else
        {
            chosen = fallback;
        }
        if (chosen != -1)
        {
            for (int i = 0; i < vector.size(); ++i)
            {
                if (((Integer) vector.elementAt(i)).intValue() == chosen)
                {
                    return;
                }
            }
            vector.addElement(new Integer(chosen));
        }
    }

    private static void addTextOption(final Vector vector, final String s, final int n)
    {
        // Entries are Object[]{int[]{weight}, text}, the shape pickWeighted unpacks.
        vector.addElement(new Object[]{new int[]{n}, s});
    }

    public static boolean isCompatible(final int n, final int n2)
    {
        // Rounds n down to its tens. 10 to 19 give true only for n2 equal to 1, 50 to 59 give true
        // for any nonzero n2, and 40 to 49 always give true; all others give false.
        // inheritFromParents clears titleMark when this is true.
        final int n3 = n / 10 * 10;
        boolean b;
        if (n3 == 10)
        {
            b = (n2 == 1);
        }
        else if (n3 == 50)
        {
            b = (n2 != 0);
        }
        else
        {
            b = (n3 == 40);
        }
        return b;
    }

    public static int statScale(final int n)
    {
        return GameState.scaleStat(n);
    }

    public static int statIconIndex(final int n)
    {
        // Stats 2 to 5 map to 20 to 23, 6 to 9 to 13, 14, 15 and 12, 10 to 24, 13 to 10 and 14 to
        // 11. Every other stat, such as 0, 1, 12 or 15, gives -1.
        int icon = 10;
        if (n == 2)
        {
            icon = 20;
        }
        else if (n == 3)
        {
            icon = 21;
        }
        else if (n == 4)
        {
            icon = 22;
        }
        else if (n == 5)
        {
            icon = 23;
        }
        else if (n != 13)
        {
            icon = n == 14 ? 11 : n == 10 ? 24 : n == 6 ? 13 : n == 7 ? 14 : n == 8 ? 15 : n == 9 ? 12 : -1;
        }
        return icon;
    }

    public static int passThrough(final int n)
    {
        return n;
    }

    private void resetState()
    {
        // Clears career data: entry, targets, streak, inherited factors, records and totals. The
        // records arrays are sized from game.trainees and game.chapters, so those must be loaded
        // first.
        this.restLevel = 1;
        this.matingBooked = false;
        this.entryId = -1;
        this.recovering = true;
        this.isFoal = false;
        this.condition = 0;
        this.conditionTarget = -1;
        this.targetIndex = -1;
        this.targetRaces = new int[2];
        this.paceLevel = 4;
        this.stateTime = 0;
        ArrayUtil.fill(this.targetRaces, -1);
        this.streak = 0;
        this.inheritedFactors = new int[0][];
        // A style of -1 is replaced by pickStyle, which reads the stats, so stats must already be
        // set when that value is present.
        if (this.runningStyle == -1)
        {
            this.runningStyle = this.pickStyle();
        }
        // getStat(15) includes skill bonuses. Callers reach this line with equippedSkills either
        // null or still holding its earlier array, which collectItems counts too.
        this.equippedSkills = new int[this.getStat(15)];
        ArrayUtil.fill(this.equippedSkills, -1);
        this.raceRecords = new int[Horse.game.trainees.length];
        this.raceWins = new int[Horse.game.trainees.length];
        this.titleFlags = new boolean[Horse.game.chapters.length];
        this.winCount = 0;
        this.placeCount = 0;
        this.earnings = 0L;
    }

    private void resetPending()
    {
        this.pendingEvent = -1;
        this.pendingTime = 0;
        this.pendingTarget = -1;
        this.pendingSource = -1;
        this.pendingSlot = -1;
        this.pendingLevel = 0;
        this.pendingAmount = 0;
    }

    public final int countWinsIn(final Chapter chapter)
    {
        // For example, a chapter with three courses, one won twice and one won once, gives 2.
        int n = 0;
        for (int i = 0; i < chapter.courses.length; ++i)
        {
            final Trainee race = chapter.courses[i];
            if (this.raceWins[race.slot] > 0)
            {
                ++n;
            }
        }
        return n;
    }

    /**
     * true selects pedigree row 0 and false row 1. Kind -1 gives null, kind 0 looks up the horse
     * through the factor's horseIndex, and any other kind is a direct index into game.horses.
     */
    public final Horse getParent(final boolean b)
    {
        int[] link;
        if (b)
        {
            link = this.pedigree[0];
        }
        else
        {
            link = this.pedigree[1];
        }
        return link[0] == -1 ? null : link[0] == 0 ? (Horse) Horse.game.horses.elementAt(Horse.game.factors[link[1]].horseIndex) : (Horse) Horse.game.horses.elementAt(link[1]);
    }

    /**
     * Sets state 0, or state 1 when flag 1 is set; passing through 0 makes the move to 1 mark the
     * horse as new. Unless flag 8 is set, it merges line skills and re-applies the line factors.
     */
    public final void refreshItems()
    {
        this.setState(0);
        if (this.hasFlag(1))
        {
            this.setState(1);
        }
        if (!this.hasFlag(8))
        {
            final Factor factor = Horse.game.factors[this.lineId];
            final int[] array = new int[Horse.game.skills.length];
            // Keeps the highest level per skill index across the line's ranges and the horse's own
            // skills. Range {3, 2} with skills {3, 4} and {5, 1} gives {3, 4} and {5, 1}.
            for (int i = 0; i < factor.ranges.length; ++i)
            {
                final int n = factor.ranges[i][1];
                if (array[factor.ranges[i][0]] < n)
                {
                    array[factor.ranges[i][0]] = n;
                }
            }
            for (int j = 0; j < this.skills.length; ++j)
            {
                final int n2 = this.skills[j][1];
                if (array[this.skills[j][0]] < n2)
                {
                    array[this.skills[j][0]] = n2;
                }
            }
            final Vector<int[]> vector = new Vector<int[]>();
            for (int k = 0; k < array.length; ++k)
            {
                if (array[k] > 0)
                {
                    vector.addElement(new int[]{k, array[k]});
                }
            }
            this.skills = new int[vector.size()][];
            for (int l = 0; l < this.skills.length; ++l)
            {
                this.skills[l] = vector.elementAt(l);
            }
        }
        if (!this.hasFlag(8))
        {
            // Each line factor lowers the cap of a cap-limited stat, or the stat itself otherwise.
            // A factor on stat 3 worth 20 takes statCaps[3] down by 20.
            this.inheritedFactors = ArrayUtil.copyDeep(Horse.game.factors[this.lineId].sets);
            for (int n3 = 0; n3 < this.inheritedFactors.length; ++n3)
            {
                final int n4 = this.inheritedFactors[n3][0];
                final int a = Factor.factorValue(n4, this.inheritedFactors[n3][1]);
                final int n5 = Factor.factorIds[n4][0];
                if (Horse.unitStats[n5][1] == 1)
                {
                    this.statCaps[n5] -= a;
                }
                else
                {
                    this.stats[n5] -= a;
                }
            }
        }
    }

    public final void setState(final int n)
    {
        // These checks use the old state, so the order matters: the move from 0 to 1 marks the
        // horse new, and leaving 2 clears the race targets.
        if (this.state == 0 && n == 1)
        {
            this.isNew = true;
        }
        if (this.state == 2 && n != 2)
        {
            this.targetIndex = -1;
            this.targetRaces[1] = -1;
            this.targetRaces[0] = -1;
        }
        this.state = n;
        // Entering state 2 always allocates fresh course scores, training counts and race results,
        // and sets condition to 0, so previous race-phase data does not carry over.
        if (this.state == 2)
        {
            this.courseScores = new float[Horse.game.courses.length];
            this.targetRaces = new int[]{-1, -1};
            this.targetIndex = -1;
            this.trainingCounts = new int[Horse.game.quests.length];
            this.raceResults = new int[6];
            this.condition = 0;
            this.resetPending();
        }
        // States 3 and 4 drop this horse's records and mating booking before its home slot may
        // pass to a foal.
        if (n == 4 || n == 3)
        {
            final GameState gameState = GameState.getInstance();
            this.clearRecords();
            final Unit unit = gameState.findUnit(this);
            if (unit != null)
            {
                final Horse foal = this.findFoal();
                Unit foalUnit;
                if (foal != null)
                {
                    foalUnit = gameState.findUnit(foal);
                }
                else
                {
                    foalUnit = null;
                }
                // The foal takes over the slot of a retiring dam
                if (foalUnit != null && unit.home != null && (foalUnit.home == null || foalUnit.home == unit.home))
                {
                    foalUnit.home = unit.home;
                    foalUnit.homeSlot = unit.homeSlot;
                    foalUnit.home.units[foalUnit.homeSlot] = foalUnit;
                    unit.home = null;
                }
            }
        }
    }

    /**
     * Changes stat n by n2. A true b ignores the horse's own cap in favour of the unitStats
     * default, and a cap of 0 or less also falls back to it. Gains are cut to the room left and
     * losses to the current value: a stat at 390 with cap 400 gets +10 from +30.
     */
    public final void changeStat(final int n, int n2, final boolean b)
    {
        int c;
        if (!b)
        {
            c = this.getCap(n);
        }
        else
        {
            c = 0;
        }
        if (c <= 0)
        {
            c = Horse.unitStats[n][5];
        }
        // This is taken before clamping, so a gain cut to 0 still goes through the fatigue branch.
        final boolean b2 = n2 > 0;
        if (n2 < 0 && this.stats[n] + n2 < 0)
        {
            n2 = -this.stats[n];
        }
        if (n2 > 0 && this.stats[n] + n2 > c)
        {
            n2 = GameState.max(c - this.stats[n], 0);
        }
        // Reaching the fatigue cap from below triggers nextCondition once: at 90 of 100, +15 is cut to
        // +10, reaches 100 and applies the next condition. Gains at the cap trigger nothing more.
        if (n == 1 && b2)
        {
            final int c2 = this.getCap(1);
            if (this.stats[1] < c2)
            {
                this.stats[1] = GameState.clamp(n2 + this.stats[1], 0, this.getCap(1));
                if (this.stats[1] >= c2)
                {
                    final int k = this.nextCondition();
                    if (k != -1)
                    {
                        this.applyEvent(k);
                    }
                }
            }
            else
            {
                this.stats[1] = GameState.clamp(n2 + this.stats[1], 0, this.getCap(1));
            }
        }
        else if (n == 12 && n2 < 0 && this.condition != 0)
        {
            this.stats[n] = GameState.max(n2 + this.stats[n], 0);
            if (this.stats[n] <= 0)
            {
                final ActionKey actionKey = new ActionKey(69);
                actionKey.target = this;
                GameState.postAction(actionKey);
                try
                {
                    Horse.game.logEvent(239, this.name);
                }
                catch (Exception ex)
                {
                }
                this.applyEvent(0);
            }
        }
        else
        {
            this.stats[n] += n2;
        }
    }

    /**
     * Reads fields in the exact order save writes them. If the previous horse's load read this
     * horse's state byte early, that byte is taken from pendingState instead.
     */
    public final void load(final InputStream inputStream)
    {
        if (Horse.pendingState == null)
        {
            this.state = PacketIO.readByte(inputStream);
        }
        else
        {
            this.state = Horse.pendingState[0];
            Horse.pendingState = null;
        }
        this.name = PacketIO.readString(inputStream);
        this.age = PacketIO.readShort(inputStream);
        this.horseType = PacketIO.readByte(inputStream);
        this.frontType = PacketIO.readByte(inputStream);
        this.backType = PacketIO.readByte(inputStream);
        this.coat = PacketIO.readByte(inputStream);
        this.lineId = PacketIO.readByte(inputStream);
        // matingBooked exists in the stream only for states 2 and 3, the same condition save uses.
        if (this.state == 2 || this.state == 3)
        {
            this.matingBooked = PacketIO.readBoolean(inputStream);
        }
        this.faceType = PacketIO.readByte(inputStream);
        this.faceFront = PacketIO.readShort(inputStream);
        this.faceBack = PacketIO.readShort(inputStream);
        this.maneType = PacketIO.readByte(inputStream);
        this.tailType = PacketIO.readByte(inputStream);
        this.titleMark = PacketIO.readByte(inputStream);
        for (int i = 0; i < this.markings.length; ++i)
        {
            this.markings[i] = PacketIO.readBoolean(inputStream);
        }
        this.headPart = PacketIO.readShort(inputStream);
        this.bodyPart = PacketIO.readShort(inputStream);
        // Always six rows of {kind byte, index short}, so save must write a six-row pedigree.
        this.pedigree = new int[6][2];
        for (int j = 0; j < this.pedigree.length; ++j)
        {
            this.pedigree[j][0] = PacketIO.readByte(inputStream);
            this.pedigree[j][1] = PacketIO.readShort(inputStream);
        }
        this.grade = PacketIO.readByte(inputStream);
        this.value = PacketIO.readInt(inputStream);
        this.stats = new int[16];
        for (int k = 0; k < this.stats.length; ++k)
        {
            this.stats[k] = PacketIO.readShort(inputStream);
        }
        this.skills = new int[PacketIO.readByte(inputStream)][2];
        for (int l = 0; l < this.skills.length; ++l)
        {
            this.skills[l][0] = PacketIO.readByte(inputStream);
            this.skills[l][1] = PacketIO.readByte(inputStream);
        }
        this.raceRecords = new int[Horse.game.trainees.length];
        this.raceWins = new int[Horse.game.trainees.length];
        this.titleFlags = new boolean[Horse.game.chapters.length];
        // Records, wins and titles are stored sparsely as index and value pairs. Unlisted entries
        // stay 0 or false.
        final byte recordCount = PacketIO.readByte(inputStream);
        for (int n = 0; n < recordCount; ++n)
        {
            final byte race = PacketIO.readByte(inputStream);
            final short count = PacketIO.readShort(inputStream);
            this.raceRecords[race] = count;
        }
        final byte winEntries = PacketIO.readByte(inputStream);
        for (int n2 = 0; n2 < winEntries; ++n2)
        {
            final byte race = PacketIO.readByte(inputStream);
            final byte wins = PacketIO.readByte(inputStream);
            this.raceWins[race] = wins;
        }
        final byte titleCount = PacketIO.readByte(inputStream);
        for (int n3 = 0; n3 < titleCount; ++n3)
        {
            final byte title = PacketIO.readByte(inputStream);
            this.titleFlags[title] = true;
        }
        this.winCount = PacketIO.readShort(inputStream);
        this.placeCount = PacketIO.readShort(inputStream);
        this.earnings = PacketIO.readLong(inputStream);
        this.inheritedFactors = new int[PacketIO.readByte(inputStream)][2];
        for (int n4 = 0; n4 < this.inheritedFactors.length; ++n4)
        {
            this.inheritedFactors[n4][0] = PacketIO.readByte(inputStream);
            this.inheritedFactors[n4][1] = PacketIO.readByte(inputStream);
        }
        // With flag 4 and no saved factors, the stats just read are discarded. They are rebuilt
        // from baseHorses[slot] with the line factors subtracted, as refreshItems does.
        if (this.hasFlag(4) && this.inheritedFactors.length == 0)
        {
            final Horse horse = Horse.game.baseHorses[this.slot];
            this.statCaps = ArrayUtil.copy(horse.statCaps);
            this.stats = ArrayUtil.copy(horse.stats);
            this.inheritedFactors = ArrayUtil.copyDeep(Horse.game.factors[this.lineId].sets);
            for (int n5 = 0; n5 < this.inheritedFactors.length; ++n5)
            {
                final int n6 = this.inheritedFactors[n5][0];
                final int a = Factor.factorValue(n6, this.inheritedFactors[n5][1]);
                final int n7 = Factor.factorIds[n6][0];
                if (Horse.unitStats[n7][1] == 1)
                {
                    this.statCaps[n7] -= a;
                }
                else
                {
                    this.stats[n7] -= a;
                }
            }
        }
        // State 4 stores no caps. statCaps becomes the same array as stats, so getCap returns the
        // current value and a change to one shows in the other.
        if (this.state == 4)
        {
            this.statCaps = this.stats;
            this.isNew = false;
            this.stateTime = 0;
        }
        else
        {
            this.statCaps = new int[16];
            for (int n8 = 0; n8 < this.statCaps.length; ++n8)
            {
                this.statCaps[n8] = PacketIO.readShort(inputStream);
            }
            this.isNew = PacketIO.readBoolean(inputStream);
            this.stateTime = PacketIO.readInt(inputStream);
            this.restLevel = PacketIO.readByte(inputStream);
            this.runningStyle = PacketIO.readByte(inputStream);
            this.equippedSkills = new int[PacketIO.readByte(inputStream)];
            for (int n9 = 0; n9 < this.equippedSkills.length; ++n9)
            {
                this.equippedSkills[n9] = PacketIO.readByte(inputStream);
            }
        }
        if (this.state == 2)
        {
            this.courseScores = new float[Horse.game.courses.length];
            for (int n10 = 0; n10 < this.courseScores.length; ++n10)
            {
                this.courseScores[n10] = PacketIO.readFloat(inputStream);
            }
            this.targetRaces = new int[2];
            for (int n11 = 0; n11 < this.targetRaces.length; ++n11)
            {
                this.targetRaces[n11] = PacketIO.readShort(inputStream);
            }
            this.targetIndex = PacketIO.readShort(inputStream);
            this.isFoal = PacketIO.readBoolean(inputStream);
            if (this.isFoal)
            {
                this.ageTimer = PacketIO.readInt(inputStream);
                this.ageLimit = PacketIO.readInt(inputStream);
            }
            this.entryId = PacketIO.readInt(inputStream);
            this.trainingCounts = new int[Horse.game.quests.length];
            final byte trainingCount = PacketIO.readByte(inputStream);
            // Only the first count entries are filled; the saved array must not be longer than
            // game.quests.
            for (int n12 = 0; n12 < trainingCount; ++n12)
            {
                this.trainingCounts[n12] = PacketIO.readByte(inputStream);
            }
            this.recovering = PacketIO.readBoolean(inputStream);
            this.paceLevel = PacketIO.readByte(inputStream);
            this.raceResults = new int[6];
            for (int n13 = 0; n13 < this.raceResults.length; ++n13)
            {
                this.raceResults[n13] = PacketIO.readShort(inputStream);
            }
            this.condition = PacketIO.readByte(inputStream);
            this.conditionTarget = PacketIO.readByte(inputStream);
            this.speedRating = PacketIO.readFloat(inputStream);
            this.staminaRating = PacketIO.readFloat(inputStream);
            this.streak = PacketIO.readByte(inputStream);
        }
        final boolean foal = this.isFoal;
        // Birth data is expected for a foal, or for a horse past the base list with no inherited
        // factors while progress value 14 is 0. save writes it only for a foal in state 2; a
        // mismatch is caught by the length check below.
        final boolean hasBirthData = Horse.game.progress.values[14] == 0 && this.inheritedFactors.length == 0 && Horse.game.baseHorses.length <= this.slot ? true : foal;
        this.resetPending();
        if (hasBirthData)
        {
            final byte length = PacketIO.readByte(inputStream);
            if (length != 16)
            {
                // Older saves have no birth data here; the byte belongs to the next horse
                Horse.pendingState = new int[]{length};
                return;
            }
            this.birthStats = new int[length];
            for (int n15 = 0; n15 < this.birthStats.length; ++n15)
            {
                this.birthStats[n15] = PacketIO.readShort(inputStream);
            }
            this.damStats = new int[PacketIO.readByte(inputStream)];
            for (int n16 = 0; n16 < this.damStats.length; ++n16)
            {
                this.damStats[n16] = PacketIO.readShort(inputStream);
            }
            this.damCaps = new int[PacketIO.readByte(inputStream)];
            for (int n17 = 0; n17 < this.damCaps.length; ++n17)
            {
                this.damCaps[n17] = PacketIO.readShort(inputStream);
            }
            this.damValueA = PacketIO.readInt(inputStream);
            this.damValueB = PacketIO.readInt(inputStream);
            this.damPendingEvent = PacketIO.readInt(inputStream);
            this.damFactors = new int[PacketIO.readByte(inputStream)][2];
            for (int n18 = 0; n18 < this.damFactors.length; ++n18)
            {
                this.damFactors[n18][0] = PacketIO.readByte(inputStream);
                this.damFactors[n18][1] = PacketIO.readByte(inputStream);
            }
            this.damItems = new int[PacketIO.readByte(inputStream)][2];
            for (int n19 = 0; n19 < this.damItems.length; ++n19)
            {
                this.damItems[n19][0] = PacketIO.readByte(inputStream);
                this.damItems[n19][1] = PacketIO.readByte(inputStream);
            }
        }
        // The pending block is last, so it is skipped whenever the early return above hands the
        // byte on to the next horse.
        if (this.state == 2)
        {
            this.pendingEvent = PacketIO.readByte(inputStream);
            this.pendingTime = PacketIO.readInt(inputStream);
            this.pendingTarget = PacketIO.readByte(inputStream);
            this.pendingSource = PacketIO.readByte(inputStream);
            this.pendingSlot = PacketIO.readByte(inputStream);
            this.pendingLevel = PacketIO.readByte(inputStream);
            this.pendingAmount = PacketIO.readShort(inputStream);
        }
    }

    /**
     * Writes the layout load reads. Counts and indexes are narrowed to bytes and shorts, so they
     * must fit those ranges to read back the same.
     */
    public final void save(final OutputStream outputStream) throws IOException
    {
        PacketIO.writeByte(outputStream, (byte) this.state);
        PacketIO.writeString(outputStream, this.name);
        PacketIO.writeShort(outputStream, (short) this.age);
        PacketIO.writeByte(outputStream, (byte) this.horseType);
        PacketIO.writeByte(outputStream, (byte) this.frontType);
        PacketIO.writeByte(outputStream, (byte) this.backType);
        PacketIO.writeByte(outputStream, (byte) this.coat);
        PacketIO.writeByte(outputStream, (byte) this.lineId);
        if (this.state == 2 || this.state == 3)
        {
            PacketIO.writeBoolean(outputStream, this.matingBooked);
        }
        PacketIO.writeByte(outputStream, (byte) this.faceType);
        PacketIO.writeShort(outputStream, (short) this.faceFront);
        PacketIO.writeShort(outputStream, (short) this.faceBack);
        PacketIO.writeByte(outputStream, (byte) this.maneType);
        PacketIO.writeByte(outputStream, (byte) this.tailType);
        PacketIO.writeByte(outputStream, (byte) this.titleMark);
        for (int i = 0; i < this.markings.length; ++i)
        {
            PacketIO.writeBoolean(outputStream, this.markings[i]);
        }
        PacketIO.writeShort(outputStream, (short) this.headPart);
        PacketIO.writeShort(outputStream, (short) this.bodyPart);
        for (int i = 0; i < this.pedigree.length; ++i)
        {
            PacketIO.writeByte(outputStream, (byte) this.pedigree[i][0]);
            PacketIO.writeShort(outputStream, (short) this.pedigree[i][1]);
        }
        PacketIO.writeByte(outputStream, (byte) this.grade);
        PacketIO.writeInt(outputStream, this.value);
        for (int i = 0; i < this.stats.length; ++i)
        {
            PacketIO.writeShort(outputStream, (short) this.stats[i]);
        }
        PacketIO.writeByte(outputStream, (byte) this.skills.length);
        for (int i = 0; i < this.skills.length; ++i)
        {
            PacketIO.writeByte(outputStream, (byte) this.skills[i][0]);
            PacketIO.writeByte(outputStream, (byte) this.skills[i][1]);
        }
        // Only positive record and win entries and set titles are written, each with its index, so
        // the sizes of game.trainees and game.chapters do not appear in the stream.
        final Vector<int[]> records = new Vector<int[]>();
        for (int i = 0; i < this.raceRecords.length; ++i)
        {
            if (this.raceRecords[i] > 0)
            {
                records.addElement(new int[]{i, this.raceRecords[i]});
            }
        }
        final Vector<int[]> wins = new Vector<int[]>();
        for (int i = 0; i < this.raceWins.length; ++i)
        {
            if (this.raceWins[i] > 0)
            {
                wins.addElement(new int[]{i, this.raceWins[i]});
            }
        }
        final Vector<int[]> titles = new Vector<int[]>();
        for (int i = 0; i < this.titleFlags.length; ++i)
        {
            if (this.titleFlags[i])
            {
                titles.addElement(new int[]{i});
            }
        }
        PacketIO.writeByte(outputStream, (byte) records.size());
        for (int i = 0; i < records.size(); ++i)
        {
            final int[] record = records.elementAt(i);
            PacketIO.writeByte(outputStream, (byte) record[0]);
            PacketIO.writeShort(outputStream, (short) record[1]);
        }
        PacketIO.writeByte(outputStream, (byte) wins.size());
        for (int i = 0; i < wins.size(); ++i)
        {
            final int[] win = wins.elementAt(i);
            PacketIO.writeByte(outputStream, (byte) win[0]);
            PacketIO.writeByte(outputStream, (byte) win[1]);
        }
        PacketIO.writeByte(outputStream, (byte) titles.size());
        for (int i = 0; i < titles.size(); ++i)
        {
            PacketIO.writeByte(outputStream, (byte) titles.elementAt(i)[0]);
        }
        PacketIO.writeShort(outputStream, (short) this.winCount);
        PacketIO.writeShort(outputStream, (short) this.placeCount);
        PacketIO.writeLong(outputStream, this.earnings);
        PacketIO.writeByte(outputStream, (byte) this.inheritedFactors.length);
        for (int i = 0; i < this.inheritedFactors.length; ++i)
        {
            PacketIO.writeByte(outputStream, (byte) this.inheritedFactors[i][0]);
            PacketIO.writeByte(outputStream, (byte) this.inheritedFactors[i][1]);
        }
        // State 4 writes no caps block, matching load's aliasing of statCaps to stats.
        if (this.state != 4)
        {
            for (int i = 0; i < this.statCaps.length; ++i)
            {
                PacketIO.writeShort(outputStream, (short) this.statCaps[i]);
            }
            PacketIO.writeBoolean(outputStream, this.isNew);
            PacketIO.writeInt(outputStream, this.stateTime);
            PacketIO.writeByte(outputStream, (byte) this.restLevel);
            PacketIO.writeByte(outputStream, (byte) this.runningStyle);
            PacketIO.writeByte(outputStream, (byte) this.equippedSkills.length);
            for (int i = 0; i < this.equippedSkills.length; ++i)
            {
                PacketIO.writeByte(outputStream, (byte) this.equippedSkills[i]);
            }
        }
        if (this.state == 2)
        {
            for (int i = 0; i < this.courseScores.length; ++i)
            {
                PacketIO.writeFloat(outputStream, this.courseScores[i]);
            }
            for (int i = 0; i < this.targetRaces.length; ++i)
            {
                PacketIO.writeShort(outputStream, (short) this.targetRaces[i]);
            }
            PacketIO.writeShort(outputStream, (short) this.targetIndex);
            PacketIO.writeBoolean(outputStream, this.isFoal);
            if (this.isFoal)
            {
                PacketIO.writeInt(outputStream, this.ageTimer);
                PacketIO.writeInt(outputStream, this.ageLimit);
            }
            PacketIO.writeInt(outputStream, this.entryId);
            PacketIO.writeByte(outputStream, (byte) this.trainingCounts.length);
            for (int i = 0; i < this.trainingCounts.length; ++i)
            {
                PacketIO.writeByte(outputStream, (byte) this.trainingCounts[i]);
            }
            PacketIO.writeBoolean(outputStream, this.recovering);
            PacketIO.writeByte(outputStream, (byte) this.paceLevel);
            for (int i = 0; i < this.raceResults.length; ++i)
            {
                PacketIO.writeShort(outputStream, (short) this.raceResults[i]);
            }
            PacketIO.writeByte(outputStream, (byte) this.condition);
            PacketIO.writeByte(outputStream, (byte) this.conditionTarget);
            PacketIO.writeFloat(outputStream, this.speedRating);
            PacketIO.writeFloat(outputStream, this.staminaRating);
            PacketIO.writeByte(outputStream, (byte) this.streak);
        }
        // Birth data goes out only for a foal in state 2, and birthStats and the dam arrays must
        // then be non-null.
        if (this.isFoal && this.state == 2)
        {
            PacketIO.writeByte(outputStream, (byte) this.birthStats.length);
            for (int i = 0; i < this.birthStats.length; ++i)
            {
                PacketIO.writeShort(outputStream, (short) this.birthStats[i]);
            }
            PacketIO.writeByte(outputStream, (byte) this.damStats.length);
            for (int i = 0; i < this.damStats.length; ++i)
            {
                PacketIO.writeShort(outputStream, (short) this.damStats[i]);
            }
            PacketIO.writeByte(outputStream, (byte) this.damCaps.length);
            for (int i = 0; i < this.damCaps.length; ++i)
            {
                PacketIO.writeShort(outputStream, (short) this.damCaps[i]);
            }
            PacketIO.writeInt(outputStream, this.damValueA);
            PacketIO.writeInt(outputStream, this.damValueB);
            PacketIO.writeInt(outputStream, this.damPendingEvent);
            PacketIO.writeByte(outputStream, (byte) this.damFactors.length);
            for (int i = 0; i < this.damFactors.length; ++i)
            {
                PacketIO.writeByte(outputStream, (byte) this.damFactors[i][0]);
                PacketIO.writeByte(outputStream, (byte) this.damFactors[i][1]);
            }
            PacketIO.writeByte(outputStream, (byte) this.damItems.length);
            for (int i = 0; i < this.damItems.length; ++i)
            {
                PacketIO.writeByte(outputStream, (byte) this.damItems[i][0]);
                PacketIO.writeByte(outputStream, (byte) this.damItems[i][1]);
            }
        }
        if (this.state == 2)
        {
            PacketIO.writeByte(outputStream, (byte) this.pendingEvent);
            PacketIO.writeInt(outputStream, this.pendingTime);
            PacketIO.writeByte(outputStream, (byte) this.pendingTarget);
            PacketIO.writeByte(outputStream, (byte) this.pendingSource);
            PacketIO.writeByte(outputStream, (byte) this.pendingSlot);
            PacketIO.writeByte(outputStream, (byte) this.pendingLevel);
            PacketIO.writeShort(outputStream, (short) this.pendingAmount);
        }
    }

    public final boolean hasSkill(final Skill skill)
    {
        // Equipped slots are checked first, then learned skills; both compare against skill.slot.
        for (int i = 0; i < this.equippedSkills.length; ++i)
        {
            if (this.equippedSkills[i] == skill.slot)
            {
                return true;
            }
        }
        for (int i = 0; i < this.skills.length; ++i)
        {
            if (this.skills[i][0] == skill.slot)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {chance, boosted chance, band} in the shared ratingBuffer. n counts 75 percent, and
     * above 100 only half of it counts: n = 200 gives 150, then 125. The band is -1 at a chance of
     * 5 or less and 1 at 95 or more.
     */
    public final int[] computeRatings(final Skill skill, final int n)
    {
        int n2 = n * 75 / 100;
        if (n2 > 100)
        {
            n2 -= 100;
            n2 = n2 / 2 + 100;
        }
        final int[] ratings = Horse.ratingBuffer;
        final int b = this.getStat(8) + n2;
        final int c = skill.difficulty;
        final int b2 = GameState.max(c - 30, 0);
        // Against difficulty c, chance climbs from c - 30 to c. Difficulty 100, stat 8 at 80 and n
        // = 0 give (80 - 70) * 100 / 30 = 33.
        int n3 = GameState.clamp((b - b2) * 100 / (GameState.max(c, 0) - b2), 5, 95);
        if (b2 - 20 <= n3)
        {
            n3 = GameState.max(n3, 5);
        }
        ratings[0] = n3;
        ratings[2] = 0;
        if (n3 <= 5)
        {
            ratings[2] = -1;
        }
        else if (n3 >= 95)
        {
            ratings[2] = 1;
        }
        int n4;
        // The boost is 30 while progress value 74 is 0. Otherwise progress value 75 sets it: 1
        // gives 5, 2 gives 7, 3 gives 10, else 0. In the example, +30 makes 133, clamped to 95 and
        // shown as 100.
        if (Horse.game.progress.values[74] == 0)
        {
            n4 = 30;
        }
        else
        {
            final int n5 = Horse.game.progress.values[75];
            n4 = n5 == 1 ? 5 : 0;
            if (n5 == 2)
            {
                n4 = 7;
            }
            if (n5 == 3)
            {
                n4 = 10;
            }
        }
        final int n6 = n2 + this.getStat(8) + n4;
        final int c2 = skill.difficulty;
        final int b3 = GameState.max(c2 - 30, 0);
        final int n7 = GameState.clamp((n6 - b3) * 100 / (GameState.max(c2, 0) - b3), 5, 95);
        ratings[1] = b3 - 20 <= n7 ? GameState.max(n7, 5) : n7;
        if (ratings[1] >= 95)
        {
            ratings[1] = 100;
        }
        return ratings;
    }

    /**
     * Turns each {type, amount} requirement of the quest into a {type, amount} effect the horse
     * would actually get. Zero results are dropped.
     */
    public final int[][] computeEffects(final Quest training)
    {
        final int repeats = this.trainingCounts[training.slot];
        final Vector<int[]> vector = new Vector<int[]>();
        for (int i = 0; i < training.requirements.length; ++i)
        {
            final int n = training.requirements[i][0];
            int n2 = training.requirements[i][1];
            final int n3 = Quest.statIndex[n];
            int c2 = 0;
            int c;
            if (n3 != -1)
            {
                c2 = this.getCap(n3);
                if (c2 <= 0)
                {
                    c2 = Horse.unitStats[n3][5];
                }
                c = this.stats[n3];
            }
            else
            {
                c = 0;
            }
            switch (n)
            {
                case 0:
                {
                    if (n2 > 0)
                    {
                        n2 = GameState.min(n2, c2 - c);
                        break;
                    }
                    if (n2 < 0)
                    {
                        // Type 0 losses grow for younger horses. Age 3 with -10 gives -20 - 10 =
                        // -30, while age 9 with -10 gives 0 and is dropped. A loss never exceeds
                        // the current value.
                        n2 = GameState.max(GameState.min((this.age - 7) * 5 + n2, 0), -c);
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                {
                    // Repeated training of the same kind loses effect
                    if (!training.hasFlag(16))
                    {
                        // Without quest flag 16, each earlier run keeps 75 percent: 20 with two
                        // repeats becomes 15, then 11.
                        for (int n6 = 0; n6 < repeats; ++n6)
                        {
                            n2 = n2 * 75 / 100;
                        }
                    }
                    // A gain on a stat already at or above its cap is halved, and its limit
                    // becomes the unitStats default cap.
                    if (n2 > 0 && c2 > 0)
                    {
                        if (c >= c2)
                        {
                            n2 /= 2;
                        }
                        c2 = Horse.unitStats[n3][5];
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                {
                    if (!training.hasFlag(16))
                    {
                        for (int n8 = 0; n8 < repeats; ++n8)
                        {
                            n2 = n2 * 75 / 100;
                        }
                    }
                    c2 = Horse.unitStats[n3][5];
                    break;
                }
                case 9:
                {
                    if (n2 > 0)
                    {
                        n2 = GameState.min(n2, c2 - c);
                        break;
                    }
                    if (n2 < 0)
                    {
                        n2 = GameState.max(n2, -c);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
            // The final clamp keeps the stat between 0 and the chosen limit, as changeStat does.
            if (n3 != -1)
            {
                if (n2 < 0 && this.stats[n3] + n2 < 0)
                {
                    n2 = -this.stats[n3];
                }
                if (n2 > 0 && this.stats[n3] + n2 > c2)
                {
                    n2 = GameState.max(c2 - this.stats[n3], 0);
                }
            }
            if (n2 != 0)
            {
                vector.addElement(new int[]{n, n2});
            }
        }
        final int[][] array = new int[vector.size()][];
        for (int j = 0; j < vector.size(); ++j)
        {
            array[j] = vector.elementAt(j);
        }
        return array;
    }

    public final ActionKey enterIdle()
    {
        this.setState(1);
        return null;
    }

    /**
     * Returns the raw stat plus bonuses, or 0 while stats is null. Stat 9 is first scaled by a
     * percentage MathUtil.interpolate derives from age minus 3, and is at least 1.
     */
    public final int getStat(final int n)
    {
        int total = 0;
        if (this.stats != null)
        {
            int base = this.stats[n];
            if (n == 9)
            {
                base = GameState.max(base * MathUtil.interpolate(100, 0, 5, this.age - 3, -20) / 100, 1);
            }
            // Every skill row counts: learned rows at their stored level and equipped rows at the
            // skill's own level. Each scoreRule whose levelTable row targets stat n adds scoreFor.
            final int[][] items = this.collectItems();
            int bonus = 0;
            for (int i = 0; i < items.length; ++i)
            {
                if (items[i][0] != -1)
                {
                    final Skill skill = Horse.game.skills[items[i][0]];
                    final int level = items[i][1];
                    for (int j = 0; j < skill.scoreRules.length; ++j)
                    {
                        if (Skill.levelTable[skill.scoreRules[j][0]][0] == n)
                        {
                            bonus += skill.scoreFor(j, level);
                        }
                    }
                }
            }
            total = base + bonus;
        }
        return total;
    }

    /**
     * Sums the effects, negating stats where lower is better (unitStats column 0), and counts each
     * non-stat effect as 10. A total of 0 or less gives 0, 1 to 3 gives 1, 4 to 8 gives 2, and
     * more gives 3. +5 speed and +3 fatigue sum to 2, so 1.
     */
    public final int scoreEffects(final Quest training)
    {
        final int[][] effects = this.computeEffects(training);
        int n = 0;
        for (int i = 0; i < effects.length; ++i)
        {
            final int type = effects[i][0];
            int amount = effects[i][1];
            final int stat = Quest.statIndex[type];
            if (stat != -1)
            {
                if (Horse.unitStats[stat][0] == 1)
                {
                    amount = -amount;
                }
                n += amount;
            }
            else
            {
                n += 10;
            }
        }
        int n9;
        if (n > 0)
        {
            if (n <= 3)
            {
                n9 = 1;
            }
            else if (n <= 8)
            {
                n9 = 2;
            }
            else
            {
                n9 = 3;
            }
        }
        else
        {
            n9 = 0;
        }
        return n9;
    }

    public final String describeGrowth(final boolean b)
    {
        // With ageLimit 1036800, timer 0 and time 0 this is 259200 / 86400 = 3. The value 3 fills
        // the <0> slot; 0 or less picks a fixed text, and b chooses between the two wordings.
        final int months = ((this.ageLimit - this.ageTimer) / 4 + Horse.game.currentTime()) / 86400;
        String s;
        if (months > 0)
        {
            if (b)
            {
                s = GameScreen.formatLabelInt("\u8ddd\u79bb\u9a6c\u6210\u5e74\u8fd8\u6709 <0>\u4e2a\u6708", months);
            }
            else
            {
                s = GameScreen.formatLabelInt("\u8fd8\u5269 <0>\u4e2a\u6708\u6210\u957f", months);
            }
        }
        else if (b)
        {
            s = Strings.translate("\u5dee\u4e0d\u591a\u8981\u57f9\u517b\u4e3a\u6210\u5e74\u9a6c\u4e86");
        }
        else
        {
            s = Strings.translate("\u5dee\u4e0d\u591a\u8981\u6210\u957f\u4e86");
        }
        return s;
    }

    public final int[] computeRatingsDefault(final Skill skill)
    {
        return this.computeRatings(skill, 0);
    }

    public final int upgradeCost()
    {
        // -1 from grade 9 upward; below that, a cost MathUtil.interpolate places between 100 and
        // 800 over grades 0 to 8.
        return this.grade >= 9 ? -1 : MathUtil.interpolate(100, 800, 8, this.grade, 0);
    }

    public final int getCap(final int n)
    {
        return this.statCaps[n] == -1 ? Horse.unitStats[n][5] : this.statCaps[n];
    }

    public final void addStat(final int n, final int n2)
    {
        // Unlike a changeStat call with b true, this honours the horse's own cap.
        this.changeStat(n, n2, false);
    }

    public final int salePrice()
    {
        final int price = this.value;
        // State 3 pays 50 percent and all others 75 percent, rounded down to tens with a minimum
        // of 10. A value of 1234 gives 925, then 920.
        return GameState.max((this.state == 3 ? price * 50 / 100 : price * 75 / 100) / 10 * 10, 10);
    }

    public final int statTier(final int n)
    {
        return tierOf(n, this.getStat(n));
    }

    /**
     * n is the surface (0 uses stat 13, 1 uses stat 14) and n2 the track condition. Condition 1
     * keeps 10 percent of the offset from 100, and 2 keeps 50 percent. A stat of 130 on condition
     * 0 gives 130, above 120, so 120 + 5 = 125; on condition 1 it gives 103.
     */
    public final int surfaceAptitude(final int n, final int n2)
    {
        int aptitude;
        if (this.state != 2)
        {
            aptitude = 100;
        }
        else
        {
            int offset = this.getStat(n + 13) - 100;
            if (n2 == 1)
            {
                offset = offset * 10 / 100;
            }
            if (n2 == 2)
            {
                offset = offset * 50 / 100;
            }
            offset += 100;
            if (offset < 50)
            {
                offset = 50;
            }
            if (offset > 120)
            {
                offset -= 120;
                offset = offset / 2 + 120;
            }
            aptitude = GameState.clamp(offset, 50, 140);
        }
        return aptitude;
    }

    public final int scaledStat(final int n)
    {
        return GameState.scaleStat(this.getStat(n));
    }

    // Builds the sprite part lists for both layers, once without and once with the mane
    public final void rebuildParts()
    {
        for (int pass = 0; pass < 2; ++pass)
        {
            final boolean withMane = pass == 1;
            for (int layer = 0; layer < 2; ++layer)
            {
                final Vector vector = new Vector();
                if (layer == 0)
                {
                    // The mane part base is 120, or 110 for front types 40 to 49 or head part 183.
                    int maneBase = 120;
                    if (this.frontType / 10 * 10 == 40 || this.headPart == 183)
                    {
                        maneBase = 110;
                    }
                    if (this.frontType != -1)
                    {
                        // Front, face front and back parts try a coat or face variant first and
                        // fall back to the base part when the variant is missing.
                        addOptionOr(vector, layer, this.frontType + this.coat, this.frontType);
                    }
                    if (this.titleMark != -1)
                    {
                        addOption(vector, layer, this.titleMark + 160);
                    }
                    if (this.faceType != -1 && this.faceFront != -1)
                    {
                        addOptionOr(vector, layer, this.faceFront + this.faceType, this.faceFront);
                    }
                    if (this.tailType != -1)
                    {
                        addOption(vector, layer, this.tailType + 100);
                    }
                    if (withMane && this.maneType != -1)
                    {
                        addOption(vector, layer, maneBase + this.maneType);
                    }
                    if (this.headPart != -1)
                    {
                        addOption(vector, layer, this.headPart);
                    }
                    // Coats 0 to 5 pick parts 210 to 215, and any other coat keeps 210.
                    if (this.horseType == 1)
                    {
                        int special = 210;
                        if (this.coat == 0)
                        {
                            special = 210;
                        }
                        if (this.coat == 1)
                        {
                            special = 211;
                        }
                        if (this.coat == 2)
                        {
                            special = 212;
                        }
                        if (this.coat == 3)
                        {
                            special = 213;
                        }
                        if (this.coat == 4)
                        {
                            special = 214;
                        }
                        if (this.coat == 5)
                        {
                            special = 215;
                        }
                        addOption(vector, layer, special);
                        addOption(vector, layer, 186);
                    }
                }
                else if (layer == 1)
                {
                    if (this.backType != -1)
                    {
                        addOptionOr(vector, layer, this.backType + this.coat, this.backType);
                    }
                    if (this.markings[0])
                    {
                        addOption(vector, layer, 160);
                    }
                    if (this.markings[1])
                    {
                        addOption(vector, layer, 161);
                    }
                    if (this.markings[2])
                    {
                        addOption(vector, layer, 162);
                    }
                    if (this.markings[3])
                    {
                        addOption(vector, layer, 163);
                    }
                    if (this.faceType != -1 && this.faceBack != -1)
                    {
                        addOptionOr(vector, layer, this.faceBack + this.faceType, this.faceBack);
                    }
                    if (this.bodyPart != -1)
                    {
                        addOption(vector, layer, this.bodyPart);
                    }
                    // Conditions 1 and 2 add overlay parts 170 and 171, which is why applyEvent
                    // rebuilds the parts.
                    if (this.condition == 1)
                    {
                        addOption(vector, layer, 170);
                    }
                    if (this.condition == 2)
                    {
                        addOption(vector, layer, 171);
                    }
                }
                if (!withMane)
                {
                    this.partsWithoutMane[layer] = ArrayUtil.toIntArray(vector);
                }
                else
                {
                    this.partsWithMane[layer] = ArrayUtil.toIntArray(vector);
                }
            }
        }
    }

    public final Horse getDam()
    {
        return this.getParent(true);
    }

    /**
     * Returns the first horse in state 2 flagged as a foal whose dam link points at this horse, or
     * null.
     */
    public final Horse findFoal()
    {
        for (int i = 0; i < Horse.game.horses.size(); ++i)
        {
            final Horse horse = (Horse) Horse.game.horses.elementAt(i);
            if (horse.state == 2 && horse.isFoal && horse.getParent(true) == this)
            {
                return horse;
            }
        }
        return null;
    }

    /**
     * Turns a foal into a yearling: it sets age 1 and value = value * 3 / 100 / 100 * 100, at
     * least 100 (12500 gives 300). It copies body parts and line from one parent, the mane from
     * the dam, and the face and coat from random parents.
     */
    public final void inheritFromParents()
    {
        this.isFoal = false;
        final Horse[] parents = new Horse[2];
        for (int i = 0; i < parents.length; ++i)
        {
            if (this.pedigree[i][0] == 0)
            {
                parents[i] = (Horse) Horse.game.horses.elementAt(Horse.game.factors[this.pedigree[i][1]].horseIndex);
            }
            else
            {
                parents[i] = (Horse) Horse.game.horses.elementAt(this.pedigree[i][1]);
            }
        }
        this.age = 1;
        this.value = GameState.max(this.value * 3 / 100 / 100 * 100, 100);
        int pick = ArrayUtil.random(parents.length);
        // The same parent is never picked more than three times in a row
        if (pick == 0)
        {
            if (Horse.game.counters.values[12] < 0)
            {
                Horse.game.counters.values[12] = 0;
            }
            Horse.game.counters.values[12]++;
            if (Horse.game.counters.values[12] >= 3)
            {
                Horse.game.counters.values[12] = 0;
                pick = 1;
            }
        }
        else
        {
            if (Horse.game.counters.values[12] > 0)
            {
                Horse.game.counters.values[12] = 0;
            }
            Horse.game.counters.values[12]--;
            if (Horse.game.counters.values[12] <= -3)
            {
                Horse.game.counters.values[12] = 0;
                pick = 0;
            }
        }
        // The counter change is saved right away, and any exception from save is ignored.
        try
        {
            Horse.game.save();
        }
        catch (Exception ex)
        {
        }
        final Horse source = parents[pick];
        this.lineId = source.lineId;
        this.faceFront = source.faceFront;
        this.faceBack = source.faceBack;
        this.tailType = source.tailType;
        this.headPart = source.headPart;
        this.bodyPart = source.bodyPart;
        this.frontType = source.frontType;
        this.backType = source.backType;
        this.maneType = parents[0].maneType;
        this.faceType = parents[ArrayUtil.random(parents.length)].faceType;
        this.coat = parents[ArrayUtil.random(parents.length)].coat;
        // A random title 0 to 2 is cleared back to -1 when isCompatible holds for the new front
        // type.
        this.titleMark = ArrayUtil.random(3);
        if (isCompatible(this.frontType, this.titleMark))
        {
            this.titleMark = -1;
        }
        for (int i = 0; i < this.markings.length; ++i)
        {
            this.markings[i] = ArrayUtil.random(2) == 1;
        }
        if (isCompatible(this.frontType, this.titleMark))
        {
            this.titleMark = -1;
        }
        this.rebuildParts();
    }

    public final void applyCondition(final int n)
    {
        this.applyEvent(n);
    }

    public final int getRunningStyle()
    {
        return this.runningStyle;
    }

    /**
     * Conditions 1 and 2 set stat 12 and its cap from conditionRanges, post action 67 and log 237
     * or 238. -99 and 3 move the horse to state 4, log 129, post action 68 and log 229 once. Log
     * failures are ignored, and parts are rebuilt in every case.
     */
    public final void applyEvent(final int r)
    {
        this.condition = r;
        if (r == 1)
        {
            this.stats[12] = this.statCaps[12] = Horse.conditionRanges[this.condition][1];
            final ActionKey actionKey = new ActionKey(67);
            actionKey.target = this;
            GameState.postAction(actionKey);
            try
            {
                Horse.game.logEvent(237, this.name);
            }
            catch (Exception ex)
            {
            }
        }
        else if (r == 2)
        {
            this.stats[12] = this.statCaps[12] = Horse.conditionRanges[this.condition][1];
            final ActionKey actionKey2 = new ActionKey(67);
            actionKey2.target = this;
            GameState.postAction(actionKey2);
            try
            {
                Horse.game.logEvent(238, this.name);
            }
            catch (Exception ex2)
            {
            }
        }
        else if (r == -99 || r == 3)
        {
            // setState(4) also clears this horse's records and may hand its home slot to a foal.
            this.condition = 0;
            this.setState(4);
            try
            {
                Horse.game.logEvent(129, this.name + "\t" + this.age);
            }
            catch (Exception ex3)
            {
            }
            final ActionKey actionKey3 = new ActionKey(68);
            actionKey3.target = this;
            GameState.postAction(actionKey3);
            if (!Horse.game.hasLogged(229))
            {
                try
                {
                    Horse.game.logEvent(229, this.name + "\t" + this.age);
                }
                catch (Exception ex4)
                {
                }
            }
        }
        this.rebuildParts();
    }

    /**
     * Compares stats 2, 3 and 5 as percentages of their mean. Stats 50, 150 and 100 give a mean of
     * 100 and 50 percent for stat 2, so style 3. Without a lopsided pair, stat 5 under 60 percent
     * gives 0, under 80 percent gives 1, and otherwise a random 0 to 3.
     */
    public final int pickStyle()
    {
        int i = 3;
        final int mean = (this.getStat(2) + this.getStat(3) + this.getStat(5)) / 3;
        final int n2 = this.getStat(2) * 100 / mean;
        final int n3 = this.getStat(3) * 100 / mean;
        final int n4 = this.getStat(5) * 100 / mean;
        if (n2 < 100 && n3 > 100)
        {
            if (n2 < 60)
            {
                return i;
            }
            if (n2 < 80)
            {
                return 2;
            }
        }
        if (n2 > 100 && n3 < 100)
        {
            if (n3 < 60)
            {
                return 0;
            }
            if (n3 < 80)
            {
                return 1;
            }
        }
        i = n4 < 60 ? 0 : n4 < 80 ? 1 : ArrayUtil.random(4);
        return i;
    }

    /**
     * Returns the first skill index whose stars equal n, checking equipped slots before learned
     * skills. Returns -1 for n of -1 or no match.
     */
    public final int findItemByKind(final int n)
    {
        if (n != -1)
        {
            for (int i = 0; i < this.equippedSkills.length; ++i)
            {
                if (this.equippedSkills[i] != -1 && Horse.game.skills[this.equippedSkills[i]].stars == n)
                {
                    return this.equippedSkills[i];
                }
            }
            for (int j = 0; j < this.skills.length; ++j)
            {
                if (this.skills[j][0] != -1 && Horse.game.skills[this.skills[j][0]].stars == n)
                {
                    return this.skills[j][0];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * From condition 0, stat 9 below 10 gives 3, 10 to 99 gives 2, and 100 or more gives 1.
     * Otherwise the condition steps up by one, and at 3 the result is -1.
     */
    public final int nextCondition()
    {
        int n = 3;
        if (this.condition == 0)
        {
            final int b = this.getStat(9);
            if (b >= 10)
            {
                if (b < 100)
                {
                    n = 2;
                }
                else
                {
                    n = 1;
                }
            }
        }
        else
        {
            n = GameState.min(this.condition + 1, 3);
            if (n == this.condition)
            {
                n = -1;
            }
        }
        return n;
    }

    // Rows of {skill, level, 1 if learned else 0, slot}; reuses a shared buffer per size
    public final int[][] collectItems()
    {
        int n;
        if (this.skills != null)
        {
            n = this.skills.length;
        }
        else
        {
            n = 0;
        }
        if (this.equippedSkills != null)
        {
            n += this.equippedSkills.length;
        }
        // The cache is rebuilt n + 1 long with entry i holding i rows, so every row count up to n
        // is available. Callers must finish with the result before the next call on any horse.
        if (n >= Horse.itemBuffers.length)
        {
            Horse.itemBuffers = new int[n + 1][][];
            for (int i = 0; i < Horse.itemBuffers.length; ++i)
            {
                Horse.itemBuffers[i] = new int[i][4];
            }
        }
        final int[][] array = Horse.itemBuffers[n];
        int n2;
        if (this.skills != null)
        {
            int j = 0;
            n2 = 0;
            while (j < this.skills.length)
            {
                array[n2][0] = this.skills[j][0];
                array[n2][1] = this.skills[j][1];
                array[n2][2] = 1;
                array[n2][3] = j;
                ++j;
                ++n2;
            }
        }
        else
        {
            n2 = 0;
        }
        if (this.equippedSkills != null)
        {
            // Equipped rows follow learned ones. Two learned and three equipped skills fill rows 0
            // to 1 and 2 to 4, and an empty slot gives skill -1 at level 0.
            for (int k = 0; k < this.equippedSkills.length; ++k, ++n2)
            {
                final int n3 = this.equippedSkills[k];
                array[n2][0] = n3;
                array[n2][1] = 0;
                array[n2][2] = 0;
                array[n2][3] = k;
                if (n3 != -1)
                {
                    array[n2][1] = Horse.game.skills[n3].level;
                }
            }
        }
        return array;
    }

    public final float conditionFactor()
    {
        // half is 150 for the default cap of 300. Stat 9 at 300 gives 150 * 120 / 150 = 120, then
        // 14.4 + 12 = 26.4. At 0 it gives -9 + 12 = 3, raised to the minimum of 5.
        final float half = Horse.unitStats[9][5] / 2;
        final float diff = this.getStat(9) - half;
        return GameState.maxFloat((diff < 0.0F ? diff * 75.0F / half : diff * 120.0F / half) * 12.0F / 100.0F + 12.0F, 5.0F);
    }

    public final float conditionFactorStrict()
    {
        // Penalises low values harder than conditionFactor. Stat 9 at 75 gives -50, then -6 + 12 =
        // 6, where conditionFactor gives 7.5.
        final float half = Horse.unitStats[9][5] / 2;
        final float diff = this.getStat(9) - half;
        return GameState.maxFloat((diff < 0.0F ? diff * 100.0F / half : diff * 120.0F / half) * 12.0F / 100.0F + 12.0F, 5.0F);
    }

    public final int getAssignedTrainer()
    {
        // Only while progress value 19 or 20 is set, and only if this slot appears in column 0 of
        // a player slot. Value 19 wins over 20.
        if (Horse.game.progress.values[19] != -1 || Horse.game.progress.values[20] != -1)
        {
            for (int i = 0; i < Horse.game.playerSlots.length; ++i)
            {
                if (Horse.game.playerSlots[i][0] == this.slot)
                {
                    return Horse.game.progress.values[19] != -1 ? Horse.game.progress.values[19] : Horse.game.progress.values[20];
                }
            }
            return -1;
        }
        return -1;
    }

    public final boolean isBookedForMating()
    {
        // The flag counts only in states 2 and 3, the same states where it is saved.
        return this.state != 2 && this.state != 3 ? false : this.matingBooked;
    }

    public final void clearRecords()
    {
        // Walks backwards so removing a record does not skip the one after it.
        for (int i = Horse.game.records.size() - 1; i >= 0; --i)
        {
            if (((int[]) Horse.game.records.elementAt(i))[0] == this.slot)
            {
                Horse.game.records.removeElementAt(i);
            }
        }
        this.matingBooked = false;
    }

    public final int[] findRecord()
    {
        // Searching from the end returns the most recently added record for this slot.
        for (int i = Horse.game.records.size() - 1; i >= 0; --i)
        {
            final int[] record = (int[]) Horse.game.records.elementAt(i);
            if (record[0] == this.slot)
            {
                return record;
            }
        }
        return null;
    }

    public final Horse getMate()
    {
        final int[] record = this.findRecord();
        // Column 1 of the record is a factor index, resolved to that factor's horse.
        return record != null ? (Horse) Horse.game.horses.elementAt(Horse.game.factors[record[1]].horseIndex) : null;
    }

    /**
     * save writes these arrays for a foal in state 2, so clear them only once isFoal is false or
     * the state has changed.
     */
    public final void clearDamData()
    {
        this.birthStats = null;
        this.damStats = null;
        this.damCaps = null;
        this.damFactors = null;
        this.damItems = null;
    }

    public final String getAgeDescription()
    {
        return this.describeGrowth(true);
    }

    public final String getPhaseName()
    {
        String s;
        // The two bracketed labels depend only on recovering.
        if (this.recovering)
        {
            s = "(\u6062\u590d\u671f)";
        }
        else
        {
            s = "(\u4e0b\u964d\u671f)";
        }
        return s;
    }
}
