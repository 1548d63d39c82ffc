package app.core;

import app.map.ActionKey;
import app.map.BattleScreen;
import app.map.BootForm;
import app.map.FrameTimer;
import app.map.GlCanvas;
import app.model.Building;
import app.model.Chapter;
import app.model.Condition;
import app.model.Course;
import app.model.Factor;
import app.model.FlaggedEntry;
import app.model.Horse;
import app.model.Apprentice;
import app.model.Level;
import app.model.Quest;
import app.model.Research;
import app.model.Skill;
import app.model.Trainee;
import game.ai.Unit;
import game.ai.board.MapGrid;
import geom.visibility.LabelLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.io.ArchiveStore;
import ralrarex.android.io.ByteBuffer;
import ralrarex.android.io.NetworkClient;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.Layer;
import ralrarex.android.ui.Offscreen;
import ralrarex.android.ui.ProtocolException;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.UiPanel;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;
import ralrarex.net.ServerUrls;

/**
 * The game state, one instance for the whole program. It holds the content tables BootForm
 * loads, the system record (store slot 0), the current game (its record, models, horses, map and
 * units), the clock, money and event helpers, and the drawing helpers the screens name. A second
 * spelling of a member is an alias: a field naming the same object, or a method delegating in one
 * line.
 */
public final class GameState {

    // ============================================================
    //  Records
    // ============================================================

    /**
     * A record of int, long, text and byte-table registers. saveData (the system record) and vars
     * (the current game) are two of them. Arrays are filled in place on reading, so the alias
     * fields stay valid.
     */
    public static final class Record {
        public final int[] values;
        public final long[] longs;
        public final String[] texts;
        public final byte[][] tables;
        public final String[] recordNames;
        /** Same array as values. */
        public final int[] ints, stats, slots, images;
        /** Same array as longs. */
        public final long[] times, gold, limits;
        /** Same array as texts. */
        public final String[] strs, logs;
        /** Same array as tables. */
        public final byte[][] unlockFlags, flagTable, flags, table;

        Record(int valueCount, int longCount, int textCount, int tableCount, int nameCount) {
            values = ints = stats = slots = images = new int[valueCount];
            longs = times = gold = limits = new long[longCount];
            texts = strs = logs = new String[textCount];
            tables = unlockFlags = flagTable = flags = table = new byte[tableCount][];
            recordNames = new String[nameCount];
            clear();
        }

        /** All values 0, texts "", tables empty. */
        void clear() {
            java.util.Arrays.fill(values, 0);
            java.util.Arrays.fill(longs, 0L);
            java.util.Arrays.fill(texts, "");
            for (int i = 0; i < tables.length; i++)
                tables[i] = new byte[0];
        }

        void write(OutputStream out) {
            PacketIO.writeShort(out, (short) values.length);
            for (int i = 0; i < values.length; i++)
                PacketIO.writeInt(out, values[i]);
            PacketIO.writeByte(out, (byte) longs.length);
            for (int i = 0; i < longs.length; i++)
                PacketIO.writeLong(out, longs[i]);
            PacketIO.writeByte(out, (byte) texts.length);
            for (int i = 0; i < texts.length; i++)
                PacketIO.writeString(out, texts[i]);
            PacketIO.writeByte(out, (byte) tables.length);
            for (int i = 0; i < tables.length; i++)
                PacketIO.writeBytes(out, tables[i], true);
            PacketIO.writeByte(out, (byte) recordNames.length);
            for (int i = 0; i < recordNames.length; i++)
                PacketIO.writeString(out, recordNames[i]);
        }

        /** Reads what write wrote; entries beyond this record's sizes are skipped. */
        void read(InputStream in) {
            int n = PacketIO.readShort(in);
            for (int i = 0; i < n; i++) {
                int v = PacketIO.readInt(in);
                if (i < values.length)
                    values[i] = v;
            }
            n = PacketIO.readByte(in);
            for (int i = 0; i < n; i++) {
                long v = PacketIO.readLong(in);
                if (i < longs.length)
                    longs[i] = v;
            }
            n = PacketIO.readByte(in);
            for (int i = 0; i < n; i++) {
                String v = PacketIO.readString(in);
                if (i < texts.length)
                    texts[i] = v;
            }
            n = PacketIO.readByte(in);
            for (int i = 0; i < n; i++) {
                byte[] v = PacketIO.readBytes(in);
                if (i < tables.length)
                    tables[i] = v == null ? new byte[0] : v;
            }
            n = PacketIO.readByte(in);
            for (int i = 0; i < n; i++) {
                String v = PacketIO.readString(in);
                if (i < recordNames.length)
                    recordNames[i] = v;
            }
        }
    }

    /** Name of an entry as drawn on a card (unitNames). */
    public static final class Name {
        public String label;

        Name(String label) {
            this.label = label;
        }
    }

    // ============================================================
    //  Access, lifecycle, persistence
    // ============================================================

    private static GameState instance;

    /** Scenes FrameTimer.setup stacks first: the boot form. */
    public Scene[] setupData;
    /** Non-null once the system record is loaded, so that a crash can be logged into it (Main). */
    public Object error;
    /** Device name sent with uploads. */
    public String deviceId = "";
    /** Region of the build; a code starting with "P" selects the P-variant panels. */
    public String regionCode = "J";
    /** Same string as regionCode. */
    public String mapCode = regionCode;
    /**
     * The map screen. One instance is the start screen, the home and map scene, the scene the
     * program ends with, and the views redrawn on setting changes (mainView, subView, screen).
     */
    public BattleScreen startScreen, homeScene, mapScene, sceneRef, mainView, subView, screen;
    /** Store slot the current game is saved to: 3, the first suspend slot. */
    public int slot = 3;
    /** True once load() has read the system record. */
    private boolean loaded;

    private GameState() {
    }

    /** The one instance, made on first use. */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
            ServerUrls.initUrls();
            instance.setupData = new Scene[] { new BootForm() };
        }
        return instance;
    }

    /** Same as getInstance. */
    public static GameState current() {
        return getInstance();
    }

    /** True once the system record is loaded. */
    public boolean isReady() {
        return loaded;
    }

    /**
     * Reads the system record from store slot 0. A fresh store gives the defaults: all values 0
     * but the four slot dates [6..9] at -1 (empty), texts "", seven empty tables.
     */
    public void load() {
        saveData.clear();
        for (int i = 6; i <= 9; i++)
            saveData.values[i] = -1;
        saveData.recordNames[0] = defaultRecordNames[0];
        saveData.recordNames[1] = defaultRecordNames[1];
        try {
            saveData.read(new ByteArrayInputStream(ArchiveStore.readAsset(0, 0)));
        } catch (RuntimeException empty) {
        }
        loaded = true;
        error = saveData;
    }

    /** Writes the system record to store slot 0. */
    public void save() {
        ByteBuffer buffer = new ByteBuffer();
        saveData.write(buffer);
        ArchiveStore.store(0, buffer.toByteArray());
    }

    /**
     * Asks the game's server to authenticate this player (boot state 2) and returns its answer,
     * lines of which the second is the server's data version. Anything but an answer starting
     * with the line OK is a refusal and throws; a failed connection throws as well.
     */
    public static byte[] fetchSave(String user, String version) {
        byte[] answer = NetworkClient.request(ServerUrls.registerUrl + "&user=" + user + "&ver=" + version, null, false);
        String[] lines = StringUtil.split(new String(answer), "\n");
        if (lines.length == 0 || !lines[0].trim().equals("OK"))
            throw new ProtocolException("refused");
        return answer;
    }

    /** Message for a failed boot check: no connection, or refused. */
    public static String getErrorText() {
        if (NetworkClient.getStatus() == -1)
            return Strings.translate("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\u3002");
        return Strings.translate("\u8ba4\u8bc1\u5931\u8d25\u3002");
    }

    /**
     * Starts play once the data is loaded (BootForm, state 4): the game in a suspend or save slot
     * is loaded when there is one, else a new game starts. Returns the start screen.
     */
    public BattleScreen startGame() {
        if (startScreen == null) {
            startScreen = homeScene = mapScene = sceneRef = mainView = subView = screen = new BattleScreen();
            if (!loadState(3) && !loadState(1))
                newGame();
        }
        return startScreen;
    }

    /**
     * Writes the current game to its store slot: first the summary BootForm and BackupSendForm
     * read (year, month, week, money, ranch name), then the game record, the models in table
     * order, the horses and the game's lists. The slot's summary in the system record is updated
     * and the system record saved too.
     */
    public void saveState() {
        ByteBuffer out = new ByteBuffer();
        try {
            PacketIO.writeInt(out, vars.values[0]);
            PacketIO.writeInt(out, vars.values[1]);
            PacketIO.writeInt(out, vars.values[2]);
            PacketIO.writeLong(out, vars.longs[0]);
            PacketIO.writeString(out, vars.texts[0]);
            vars.write(out);
            for (int i = 0; i < characters.length; i++)
                characters[i].save(out);
            for (int i = 0; i < buildings.length; i++)
                buildings[i].writeState(out);
            for (int i = 0; i < courses.length; i++)
                courses[i].writeState(out);
            for (int i = 0; i < trainees.length; i++)
                trainees[i].save(out);
            for (int i = 0; i < factors.length; i++)
                factors[i].save(out);
            for (int i = 0; i < researches.length; i++)
                researches[i].save(out);
            for (int i = 0; i < quests.length; i++)
                quests[i].save(out);
            for (int i = 0; i < skills.length; i++)
                skills[i].writeState(out);
            for (int i = 0; i < chapters.length; i++) {
                PacketIO.writeByte(out, (byte) chapters[i].state);
                PacketIO.writeBoolean(out, chapters[i].unlocked);
                PacketIO.writeShort(out, (short) chapters[i].completedCount);
                PacketIO.writeBoolean(out, chapters[i].started);
            }
            PacketIO.writeShort(out, (short) horses.size());
            for (int i = 0; i < horses.size(); i++)
                ((Horse) horses.elementAt(i)).save(out);
            PacketIO.writeByte(out, (byte) 0);
            writeRows(out, records);
            PacketIO.writeByte(out, (byte) playerSlots.length);
            for (int i = 0; i < playerSlots.length; i++)
                writeRow(out, playerSlots[i]);
            map.save(out);
        } catch (IOException e) {
            throw new ralrarex.android.io.IoException(e);
        }
        ArchiveStore.store(slot, out.toByteArray());
        int index = slot - 1;
        saveData.values[6 + index] = vars.values[0] * 100 * 100 + vars.values[1] * 100 + vars.values[2];
        saveData.texts[new int[] { 2, 3, 6, 7 }[index]] = vars.texts[0];
        saveData.texts[new int[] { 4, 5, 8, 9 }[index]] = String.valueOf(vars.longs[0]);
        save();
    }

    /**
     * Loads the game saved in a store slot, read back as saveState wrote it, and makes it the slot
     * saved to. Returns false when the slot is empty.
     */
    public boolean loadState(int fromSlot) {
        byte[] data;
        try {
            data = ArchiveStore.readAsset(0, fromSlot);
        } catch (RuntimeException empty) {
            return false;
        }
        resetModels();
        InputStream in = new ByteArrayInputStream(data);
        PacketIO.readInt(in);
        PacketIO.readInt(in);
        PacketIO.readInt(in);
        PacketIO.readLong(in);
        PacketIO.readString(in);
        vars.read(in);
        for (int i = 0; i < characters.length; i++)
            characters[i].load(in);
        for (int i = 0; i < buildings.length; i++)
            buildings[i].readState(in);
        for (int i = 0; i < courses.length; i++)
            courses[i].readState(in);
        for (int i = 0; i < trainees.length; i++)
            trainees[i].load(in);
        for (int i = 0; i < factors.length; i++)
            factors[i].load(in);
        for (int i = 0; i < researches.length; i++)
            researches[i].load(in);
        for (int i = 0; i < quests.length; i++)
            quests[i].load(in);
        for (int i = 0; i < skills.length; i++)
            skills[i].readState(in);
        for (int i = 0; i < chapters.length; i++) {
            chapters[i].state = PacketIO.readByte(in);
            chapters[i].unlocked = PacketIO.readBoolean(in);
            chapters[i].completedCount = PacketIO.readShort(in);
            chapters[i].started = PacketIO.readBoolean(in);
        }
        horses.removeAllElements();
        int count = PacketIO.readShort(in);
        for (int i = 0; i < count; i++) {
            Horse horse = new Horse(i);
            horse.load(in);
            horses.addElement(horse);
        }
        PacketIO.readByte(in);
        records.removeAllElements();
        readRows(in, records);
        playerSlots = new int[PacketIO.readByte(in)][];
        for (int i = 0; i < playerSlots.length; i++)
            playerSlots[i] = readRow(in);
        map.load(in);
        pendingEvents.removeAllElements();
        eventQueue.removeAllElements();
        slot = fromSlot;
        afterLoad();
        return true;
    }

    /**
     * Starts a new game: default registers, every model reset, the map, and one horse per
     * template (horse i is template i; templates flagged 1 are the player's, state 2).
     */
    public void newGame() {
        vars.clear();
        int[] v = vars.values;
        v[3] = 6 * 3600;
        v[14] = 1;
        v[18] = v[19] = v[20] = v[21] = -1;
        v[36] = v[42] = v[60] = v[68] = v[69] = -1;
        v[41] = 40;
        vars.longs[0] = 1000000L;
        vars.texts[0] = "绿野";
        vars.tables[0] = seenFlags = new byte[300];
        resetModels();
        horses.removeAllElements();
        for (int i = 0; i < baseHorses.length; i++) {
            Horse horse = new Horse(i, baseHorses[i]);
            if (horse.hasFlag(1))
                horse.setState(2);
            horses.addElement(horse);
        }
        records.removeAllElements();
        playerSlots = new int[0][];
        map.reset();
        afterLoad();
    }

    /** The game's lists emptied, and every model back to its table state. */
    private void resetModels() {
        pendingEvents.removeAllElements();
        eventQueue.removeAllElements();
        pendingGroups.removeAllElements();
        cards.removeAllElements();
        for (int i = 0; i < characters.length; i++)
            characters[i].reset();
        for (int i = 0; i < buildings.length; i++)
            buildings[i].reset();
        for (int i = 0; i < courses.length; i++) {
            courses[i].setStatus(0);
            courses[i].finished = false;
            courses[i].results = new Vector();
        }
        for (int i = 0; i < trainees.length; i++)
            trainees[i].reset();
        for (int i = 0; i < factors.length; i++)
            factors[i].reset();
        for (int i = 0; i < researches.length; i++)
            researches[i].reset();
        for (int i = 0; i < quests.length; i++)
            quests[i].refresh();
        for (int i = 0; i < skills.length; i++)
            skills[i].reset();
        for (int i = 0; i < chapters.length; i++)
            chapters[i].reset();
        if (map == null)
            map = grid = board = mapGrid = new MapGrid();
    }

    /** Links the loaded game: seen flags, unit names, caches and units. */
    private void afterLoad() {
        seenFlags = vars.tables[0];
        for (int i = 0; i < horses.size(); i++)
            ((Horse) horses.elementAt(i)).rebuildParts();
        unitNames = new Name[characters.length];
        for (int i = 0; i < unitNames.length; i++)
            unitNames[i] = new Name(characters[i].name);
        cachedLevel = computeLevel();
        clearTransient();
    }

    private static void writeRow(OutputStream out, int[] row) {
        PacketIO.writeByte(out, (byte) row.length);
        for (int j = 0; j < row.length; j++)
            PacketIO.writeInt(out, row[j]);
    }

    private static int[] readRow(InputStream in) {
        int[] row = new int[PacketIO.readByte(in)];
        for (int j = 0; j < row.length; j++)
            row[j] = PacketIO.readInt(in);
        return row;
    }

    private static void writeRows(OutputStream out, Vector rows) {
        PacketIO.writeShort(out, (short) rows.size());
        for (int i = 0; i < rows.size(); i++)
            writeRow(out, (int[]) rows.elementAt(i));
    }

    private static void readRows(InputStream in, Vector rows) {
        int n = PacketIO.readShort(in);
        for (int i = 0; i < n; i++)
            rows.addElement(readRow(in));
    }

    /** One frame of the program (FrameTimer): shows the next queued message once the map is on top. */
    public void tick() {
        frameCount++;
        if (eventQueue.size() > 0 && mapScene != null && isActive(mapScene)) {
            ActionKey message = (ActionKey) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
            postAction(message);
        }
    }

    /** One update of the map screen: counts map updates. */
    public void advance(int steps) {
        mapTicks += steps;
    }

    /**
     * The map screen is leaving the stack: the game is saved to its slot, and the transient map
     * state is cleared.
     */
    public void reset() {
        if (startScreen != null)
            saveState();
        clearTransient();
    }

    /** Clears the transient map state: units, effects, queued sprites and picks. */
    private void clearTransient() {
        units.removeAllElements();
        for (int i = 0; i < unitGroups.length; i++)
            unitGroups[i].removeAllElements();
        effects.removeAllElements();
        pathQueue.removeAllElements();
        resetSelection();
        for (int i = 0; i < slotCounts.length; i++)
            slotCounts[i] = 0;
    }

    /** Rebuilds the map caches after the clock passed midnight. */
    public void rebuild(boolean all) {
        map.recalculate();
    }

    // ============================================================
    //  Records of the system and the current game
    // ============================================================

    /** System record, store slot 0: options, boot counter, slot summaries, unlock tables. */
    public final Record saveData = new Record(32, 2, 12, 7, 2);
    /** Same record as saveData. */
    public final Record config = saveData, save = saveData, data = saveData, counters = saveData,
            factorState = saveData, unlocks = saveData;
    /**
     * The current game's record: values [0] year, [1] month 0-11, [2] week 0-3, [3] second of the
     * day, and the registers the screens use; longs[0] money; texts[0] the ranch name; tables[0]
     * the seen flags.
     */
    public final Record vars = new Record(100, 4, 4, 1, 0);
    /** Same record as vars. */
    public final Record gameVars = vars, player = vars, record = vars, cursorState = vars, options = vars,
            registers = vars, progress = vars, settings = vars, session = vars;
    /** Done marks of events by id (vars.tables[0]). */
    public byte[] seenFlags = vars.tables[0] = new byte[300];
    /** Image ids of the shared pictures; values[5] is the page arrow. */
    public final Record style = new Record(8, 0, 0, 0, 0);
    /** Same record as style. */
    public final Record assets = style;

    /** Sound ids, by use. */
    public static final class Sounds {
        public final int[] ids = new int[32];

        Sounds() {
            for (int i = 0; i < ids.length; i++)
                ids[i] = i;
        }
    }

    /** Sound effects started in a frame, per channel; reset each frame by the map. */
    public static final class Channel {
        public int count;

        public void reset() {
            count = 0;
        }
    }

    /** The two sound channels, 0 music and 1 effects. */
    public static final class Channels {
        public final Channel[] items = { new Channel(), new Channel() };
    }

    public final Sounds audio = new Sounds();
    public final Channels channels = new Channels();

    // ============================================================
    //  Content tables loaded by BootForm, and tables derived from them
    // ============================================================

    /** charas.txt: jockeys, staff and visiting characters. */
    public Apprentice[] characters = new Apprentice[0];
    public String[] characterLines;
    /** chips.txt: buildings. */
    public Building[] buildings = new Building[0];
    /** Position of each building in flaggedBuildings, -1 when it is not flagged 524288. */
    public int[] buildingIndex;
    public Building[] flaggedBuildings;
    /** events.txt: one-shot events, slot = event id. */
    public Condition[] events = new Condition[0];
    public Condition[] eventList;
    /** evtmsgs.txt: message of each event id. */
    public String[] eventMessages = new String[0];
    /** circuits.txt: racecourses. */
    public Course[] courses = new Course[0];
    /** info.csv: name of each course picture. */
    public String[] courseNames = new String[0];
    /** courseNN.gif bytes, by course picture. */
    public byte[][] courseImages = new byte[0][];
    /** courseNN.txt: first line and second line, by Course.id. */
    public int[] courseLimits = new int[99];
    public int[][] courseLists = new int[99][0];
    /** entries.txt: races. */
    public Trainee[] trainees = new Trainee[0];
    /** bloods.txt: bloodlines. */
    public Factor[] factors = new Factor[0];
    /** items.txt: shop items and researches. */
    public Research[] researches = new Research[0];
    /** trainings.txt: trainings. */
    public Quest[] quests = new Quest[0];
    /** abilities.txt: horse abilities. */
    public Skill[] skills = new Skill[0];
    /** estimate_events.txt: character events. */
    public Level[] levels = new Level[0];
    /** triple_crowns.txt: triple-crown series. */
    public Chapter[] chapters = new Chapter[0];
    /** horses.txt: template horses. */
    public Horse[] baseHorses = new Horse[0];
    public String[] manualLines;
    public int[] newsIds;
    public String[] newsTitles;
    public String[] newsBodies;
    /** talk.txt. */
    public static String[] talkLines;
    /** Last item flagged 64 with a grid row {11, negative}. */
    public static int bonusItemIndex = -1;
    /** Unlockable groups 0..4 (characters, buildings, events, courses, races), scanned by the map. */
    public final FlaggedEntry[][] entryGroups = { new FlaggedEntry[0], new FlaggedEntry[0], new FlaggedEntry[0],
            new FlaggedEntry[0], new FlaggedEntry[0] };
    /** Same array as entryGroups. */
    public final FlaggedEntry[][] flags = entryGroups;
    /** Scan position in each group, and frames until the next scan. */
    public final int[] scanIndexes = new int[5];
    public int scanDelay;
    /** Names of the characters as drawn on the chooser cards. */
    public Name[] unitNames = new Name[0];

    /** Registers a loaded table as unlockable group group and returns it. */
    public static Object[] prepareArray(Object[] array, int group) {
        getInstance().entryGroups[group] = (FlaggedEntry[]) array;
        return array;
    }

    /** Reads info.csv: one line "index,name" per course picture. */
    public void parseInfo(String text) {
        String[] lines = StringUtil.split(text.trim(), "\n");
        courseNames = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] fields = StringUtil.split(lines[i].trim(), ",");
            courseNames[i] = fields[fields.length - 1];
        }
    }

    // ============================================================
    //  Time: vars.values [0] year, [1] month 0-11, [2] week 0-3, [3] second of the day
    // ============================================================

    /** Frames since start (tick) and map updates (advance). */
    public int frameCount, mapTicks;
    /** Ends of the map's countdowns, cleared when they run out. */
    public final int[] timers = new int[8];
    /** Money booked per category: [0] this month, [1] this year; rows by category {spent, earned}. */
    public final long[][][] stats = new long[2][8][2];

    /** Second of the day. */
    public int currentTime() {
        return vars.values[3];
    }

    /** Same as currentTime. */
    public int getTimeOfDay() {
        return currentTime();
    }

    /** Same as currentTime. */
    public int timeOfDay() {
        return currentTime();
    }

    /** Same as currentTime. */
    public int totalSeconds() {
        return currentTime();
    }

    /** Hour of the day. */
    public int stage() {
        return vars.values[3] / 3600;
    }

    /** Same as stage. */
    public int hour() {
        return stage();
    }

    /** Minute of the hour. */
    public int minute() {
        return vars.values[3] / 60 % 60;
    }

    /** Period of the current second of the day (dayIndex). */
    public int getCurrentDay() {
        return dayIndex(currentTime());
    }

    /** Second of the day at (week, second); the week does not change it. */
    public static int secondOfDay(int week, int seconds) {
        return seconds;
    }

    /** Period of a second of the day: its hour. */
    public static int dayIndex(int seconds) {
        return seconds / 3600;
    }

    /** Season of a month 0-11: 0 spring (March to May), 1 summer, 2 autumn, 3 winter. */
    public static int season(int month) {
        return (month + 10) % 12 / 3;
    }

    /**
     * Month change (4 weeks): the map's unlock scan starts its groups over, so entries it passed
     * while their requirements did not hold (a date, an event) are tested again.
     */
    public void advanceSeason(int weeks) {
        java.util.Arrays.fill(scanIndexes, 0);
    }

    /** Morning (0, 4 o'clock) or noon (1, 12 o'clock): the horses on the map take up the part of the day. */
    public void applyStage(int part) {
        for (int i = 0; i < unitGroups[1].size(); i++)
            ((Unit) unitGroups[1].elementAt(i)).applyStage(6 + part);
    }

    /** A race result is being processed. */
    public boolean isRacing() {
        return vars.values[18] != -1;
    }

    /**
     * Frames left before the delayed action (values[42] source, [43] frames counted, [44] frames
     * to wait) runs; 0 when none is armed. The gates open only without one.
     */
    public int getCountdown() {
        return vars.values[42] == -1 ? 0 : Math.max(vars.values[44] - vars.values[43], 0);
    }

    /** The map is not the scene on top. */
    public boolean isPaused() {
        return mapScene == null || !isActive(mapScene);
    }

    /** Messages wait to be shown. */
    public boolean isBusy() {
        return eventQueue.size() > 0;
    }

    /** Timed effects wait to be applied. */
    public int pendingCount() {
        return pendingEvents.size();
    }

    /** Ranch level: the number of buildings placed. */
    public int cachedLevel;

    public int computeLevel() {
        int level = 0;
        for (int i = 0; i < buildings.length; i++)
            level += buildings[i].count;
        return level;
    }

    public void updateLevel() {
        cachedLevel = computeLevel();
    }

    /** Picture set of the map background: one set. */
    public int currentStage() {
        return 1;
    }

    // ============================================================
    //  Money: vars.longs[0]
    // ============================================================

    /**
     * Takes amount from the money and books it under category (1 building, 2 maintenance, 4
     * upkeep); a negative amount is income. The best funds are kept as a record.
     */
    public void spend(int amount, int category) {
        vars.longs[0] -= amount;
        int column = amount >= 0 ? 0 : 1;
        stats[0][category][column] += Math.abs(amount);
        stats[1][category][column] += Math.abs(amount);
        if (amount < 0)
            vars.longs[1] += -amount;
        if (vars.longs[0] > saveData.longs[1]) {
            saveData.longs[1] = vars.longs[0];
            saveData.recordNames[1] = vars.texts[0];
        }
        if (vars.longs[1] > saveData.longs[0]) {
            saveData.longs[0] = vars.longs[1];
            saveData.recordNames[0] = vars.texts[0];
        }
    }

    public boolean canAfford(int amount) {
        return vars.longs[0] >= amount;
    }

    /** Owned counts of the shop items of kinds 2, 3 and 6. */
    public int getCoins() {
        return ownedOfKind(2);
    }

    public int getGems() {
        return ownedOfKind(3);
    }

    public int getTickets() {
        return ownedOfKind(6);
    }

    private int ownedOfKind(int kind) {
        int count = 0;
        for (int i = 0; i < researches.length; i++)
            if (researches[i].kind == kind)
                count += researches[i].remaining;
        return count;
    }

    /** Monthly maintenance: a fiftieth of the price of every placed building. */
    public int maintenanceCost() {
        int cost = 0;
        for (int i = 0; i < buildings.length; i++)
            cost += buildings[i].count * buildings[i].price / 50;
        return cost / 100 * 100;
    }

    /** Monthly upkeep: 10000 for every horse at the ranch. */
    public int upkeepCost() {
        int cost = 0;
        for (int i = 0; i < horses.size(); i++)
            if (((Horse) horses.elementAt(i)).state == 2)
                cost += 10000;
        return cost;
    }

    /** Records screen, page 0: the most income of one game. */
    public long getRecordValue() {
        return saveData.longs[0];
    }

    /** Records screen, page 1: the best funds reached. */
    public long getPeakFunds() {
        return saveData.longs[1];
    }

    // ============================================================
    //  Events, effects, conditions and messages
    // ============================================================

    /** Timed effects: Object[] {int[] effect, Integer message kind, String text, int[] {time, delay}}. */
    public final Vector pendingEvents = new Vector();
    /** Messages (task scenes) waiting to be shown; tick() shows them one after another. */
    public final Vector eventQueue = new Vector();
    /** Visitor groups due at a time of day. */
    public final Vector pendingGroups = new Vector();
    /** Race whose conditions are being tested. */
    public Trainee currentTrainee;

    /** Event id has happened. */
    public boolean isDone(int id) {
        return seenFlags[id] != 0;
    }

    /** Same as isDone. */
    public boolean hasLogged(int id) {
        return isDone(id);
    }

    /** Same as isDone. */
    public boolean hasEvent(int id) {
        return isDone(id);
    }

    /** Same as isDone. */
    public boolean hasFlag(int id) {
        return isDone(id);
    }

    /** A bit of the game's state flags (vars.values[6]) is set. */
    public boolean hasStateFlag(int mask) {
        return (vars.values[6] & mask) != 0;
    }

    /** Marks an event id done without a message. */
    public void setFlag(int id) {
        seenFlags[id] = 1;
    }

    /**
     * Marks event id done and shows its message (eventMessages[id], with params as the
     * tab-separated values of its placeholders). data[0] is money received, data[1] medals.
     */
    public void markDone(int id, String params, int[] data) {
        seenFlags[id] = 1;
        if (id < eventMessages.length && eventMessages[id].trim().length() > 0)
            showMessage(0, StringUtil.format(Strings.translate(eventMessages[id].trim()), params == null ? "" : params));
        if (data != null && data.length > 0)
            spend(-data[0], 0);
        if (data != null && data.length > 1)
            vars.values[17] += data[1];
    }

    public void markDone(int id) {
        markDone(id, null, null);
    }

    public void markDone(int id, String params) {
        markDone(id, params, null);
    }

    /** Same as markDone. */
    public void logEvent(int id, String params) {
        markDone(id, params, null);
    }

    /** Same as markDone. */
    public void logEvent(int id, String params, int[] data) {
        markDone(id, params, data);
    }

    /** Same as markDone. */
    public void triggerEvent(int id) {
        markDone(id, null, null);
    }

    /** Same as markDone. */
    public void triggerEvent(int id, String params, Object data) {
        markDone(id, params, (int[]) data);
    }

    /** Same as markDone. */
    public void postMessage(int id, String params) {
        markDone(id, params, null);
    }

    /** Same as markDone. */
    public void addEvent(int id, String params, Object data) {
        markDone(id, params, (int[]) data);
    }

    /** Same as markDone. */
    public void addMessage(int id) {
        markDone(id, null, null);
    }

    /** Message kinds are below 100, event ids from 100 on: a plain message or markDone. */
    public void addMessage(int id, String text) {
        showMessage(id, text);
    }

    /** Same as addMessage(int, String). */
    public void addEvent(int id, String text) {
        showMessage(id, text);
    }

    /**
     * Shows a plain message of kind 0-3 (time: the second of the day it is about). Ids of 100
     * and above are events, done through markDone.
     */
    public void showMessage(int kind, String text, int time) {
        if (kind >= 100) {
            markDone(kind, text, null);
            return;
        }
        eventQueue.addElement(ActionKey.of(text, null));
    }

    public void showMessage(int kind, String text) {
        showMessage(kind, text, currentTime());
    }

    /** Same as showMessage. */
    public void showNotice(int kind, String text) {
        showMessage(kind, text);
    }

    /** Queues an effect with a message of kind kind, applied when its delay has run out. */
    public void addEvent(int[] effect, int kind, String text, int delay) {
        pendingEvents.addElement(new Object[] { effect, Integer.valueOf(kind), text == null ? "" : text,
                new int[] { currentTime(), delay } });
    }

    public void addEvent(int[] effect, int kind, String text) {
        addEvent(effect, kind, text, 0);
    }

    /** Same as addEvent(int[], int, String). */
    public void addMessage(int[] effect, int kind, String text) {
        addEvent(effect, kind, text, 0);
    }

    /** Same as applyEffects. */
    public void addEvent(int[][] effects, boolean notify, String label, Object target, int mode) {
        applyEffects(effects, notify, label, target, mode);
    }

    /** Same as applyEffects. */
    public void grantRewards(int[][] effects, boolean notify, String label, Object target, int mode) {
        applyEffects(effects, notify, label, target, mode);
    }

    /**
     * Applies an effect table row by row. label fills the placeholders of event messages,
     * target is the horse of horse effects; mode is not used.
     */
    public void applyEffects(int[][] effects, boolean notify, String label, Object target, int mode) {
        if (effects == null)
            return;
        for (int i = 0; i < effects.length; i++)
            applyEffect(effects[i], notify, label, target);
    }

    /** One effect row (the queued effects); null does nothing. */
    public void applyEffect(int[] effect, boolean notify) {
        applyEffect(effect, notify, null, null);
    }

    /**
     * One effect row {type, a, b}: 0 money +a; 1 event a done (message with label); 2
     * vars.values[a] +b; 3 stat a of the target horse +b; 6 character a met; 8 bloodline a
     * unlocked; 9 building a unlocked; 10 item or research a open; 12 medals +a (values[17]); 13
     * race a opens; 22 item a, b owned more; 26 {26, horse, stat, n} stat of horse a +n (the map's
     * race results). Other types (5, 28 and the talk markers of characters) change nothing.
     */
    private void applyEffect(int[] e, boolean notify, String label, Object target) {
        if (e == null || e.length == 0)
            return;
        switch (e[0]) {
        case 0:
            spend(-e[1], 0);
            break;
        case 1:
            if (notify)
                markDone(e[1], label, null);
            else
                setFlag(e[1]);
            break;
        case 2:
            vars.values[e[1]] += e[2];
            break;
        case 3:
            if (target instanceof Horse)
                ((Horse) target).stats[e[1]] += e[2];
            break;
        case 6:
            characters[e[1]].setStatus(1);
            break;
        case 8:
            factors[e[1]].activateFactor();
            break;
        case 9:
            buildings[e[1]].unlock();
            break;
        case 10:
            researches[e[1]].setStage(1);
            break;
        case 12:
            vars.values[17] += e[1];
            break;
        case 13:
            trainees[e[1]].activate();
            break;
        case 22:
            researches[e[1]].remaining += e[2];
            break;
        case 26:
            ((Horse) horses.elementAt(e[1])).stats[e[2]] += e[3];
            break;
        }
    }

    /** Same as meetsRequirements. */
    public boolean checkConditions(int[][] conditions) {
        return meetsRequirements(conditions);
    }

    /** Same as meetsRequirements. */
    public boolean meetsCondition(int[][] conditions) {
        return meetsRequirements(conditions);
    }

    /**
     * True when every row holds: {0, year, month} the date is reached; {1, id} event done; {2, i,
     * n} vars.values[i] at least n; {3, n} money at least n; {4, n} at least n horses; {5, b, n}
     * building b placed at least n times; {6, id} event not done; {7, tier} the race tested
     * (currentTrainee) is at least of that tier. An empty table holds; other types do not.
     */
    public boolean meetsRequirements(int[][] conditions) {
        if (conditions == null)
            return true;
        for (int i = 0; i < conditions.length; i++) {
            int[] c = conditions[i];
            boolean ok;
            switch (c[0]) {
            case 0:
                ok = vars.values[0] * 12 + vars.values[1] >= c[1] * 12 + c[2];
                break;
            case 1:
                ok = isDone(c[1]);
                break;
            case 2:
                ok = vars.values[c[1]] >= c[2];
                break;
            case 3:
                ok = vars.longs[0] >= c[1];
                break;
            case 4:
                ok = horses.size() >= c[1];
                break;
            case 5:
                ok = buildings[c[1]].count >= c[2];
                break;
            case 6:
                ok = !isDone(c[1]);
                break;
            case 7:
                ok = currentTrainee != null && currentTrainee.tier >= c[1];
                break;
            default:
                ok = false;
            }
            if (!ok)
                return false;
        }
        return true;
    }

    /** Opens a task scene over the current one (model code). */
    public static void postAction(ActionKey task) {
        FrameTimer.getInstance().push(task);
    }

    /** Races open for entry: activated, with their counter run out. */
    public int[] openEventIndices() {
        Vector open = new Vector();
        for (int i = 0; i < trainees.length; i++)
            if (trainees[i].phase == 1 && trainees[i].counter == 0)
                open.addElement(Integer.valueOf(i));
        return ArrayUtil.toIntArray(open);
    }

    // ============================================================
    //  Horses, units and the map
    // ============================================================

    /** Horses of the current game. */
    public final Vector horses = new Vector();
    /** Same Vector as horses. */
    public final Vector horseList = horses;
    /** Breeding bookings {dam index, factor index, progress, total}. */
    public final Vector records = new Vector();
    /** Same Vector as records. */
    public final Vector pendingHorses = records;
    /** Race entrants {horse index, rider index}. */
    public int[][] playerSlots = new int[0][];
    /** The ranch map. */
    public MapGrid map, grid, board, mapGrid;
    /** Every unit on the map. */
    public final Vector units = new Vector();
    /** Units by kind: 0 people, 1 horses, 3 visitors, 4 vehicles. */
    public final Vector[] unitGroups = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
    /** Same array as unitGroups. */
    public final Vector[] unitLists = unitGroups, queues = unitGroups;
    /** Timed cards (game.ai.Card) waiting for their hour. */
    public final Vector cards = new Vector();
    /** Sources of the delayed action (index in vars.values[42]). */
    public Object[] actionSources = new Object[0];
    /** Map effects and walking paths, emptied when the map opens. */
    public final Vector effects = new Vector();
    public final Vector pathQueue = new Vector();
    /** What the pointer is over this frame; cleared every frame. */
    public int pickId = -1, pickIndex = -1, pickSlot = -1;
    public Object pickObject, pickTarget, pickInfo;

    /** Makes a unit of kind kind (0 person, 1 horse, 3 visitor, 4 vehicle) for id and registers it. */
    public Unit createUnit(int kind, int id) {
        Unit unit = new Unit();
        unit.mode = kind;
        unit.typeIndex = id;
        units.addElement(unit);
        unitGroups[kind].addElement(unit);
        return unit;
    }

    /** Same as createUnit. */
    public Unit spawnUnit(int kind, int id) {
        return createUnit(kind, id);
    }

    /** The unit leading horse, or null. */
    public Unit findUnit(Horse horse) {
        for (int i = 0; i < units.size(); i++)
            if (((Unit) units.elementAt(i)).horse == horse)
                return (Unit) units.elementAt(i);
        return null;
    }

    /** The unit made for id, or null. */
    public Unit findUnit(int id) {
        for (int i = 0; i < units.size(); i++)
            if (((Unit) units.elementAt(i)).typeIndex == id)
                return (Unit) units.elementAt(i);
        return null;
    }

    /** Same as findUnit(int). */
    public Unit findUnitById(int id) {
        return findUnit(id);
    }

    /** Takes a unit off the map; its stall or bed is free again for the unit made when it comes back. */
    public void removeUnit(Unit unit) {
        units.removeElement(unit);
        for (int i = 0; i < unitGroups.length; i++)
            unitGroups[i].removeElement(unit);
        for (int i = 0; unit.home != null && i < unit.home.units.length; i++)
            if (unit.home.units[i] == unit)
                unit.home.units[i] = null;
    }

    /** Sorts the units into unitGroups again. */
    public void refreshUnits() {
        for (int i = 0; i < unitGroups.length; i++)
            unitGroups[i].removeAllElements();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            unitGroups[unit.mode].addElement(unit);
        }
    }

    /** Units of the horses of bloodline factor. */
    public Vector unitsForFactor(Factor factor) {
        Vector found = new Vector();
        for (int i = 0; i < unitGroups[1].size(); i++) {
            Unit unit = (Unit) unitGroups[1].elementAt(i);
            if (unit.horse != null && unit.horse.lineId == factor.slot)
                found.addElement(unit);
        }
        return found;
    }

    /** One world step of the map: the animated rows of the map pictures move on. */
    public void tickWorld() {
        tickRows(mainPanel);
        tickRows(overlay);
    }

    private static void tickRows(UiPanel panel) {
        if (panel == null)
            return;
        for (int i = 0; i < panel.frames.length; i++)
            if (panel.frames[i] != null)
                panel.frames[i].tick();
    }

    /** Map effects step: nothing of the game state moves with them. */
    public void tickEffects() {
    }

    /** End of a map step. */
    public void endTick() {
    }

    /** Drops what the pointer was over. */
    public void resetSelection() {
        pickId = pickIndex = pickSlot = -1;
        pickObject = pickTarget = pickInfo = null;
    }

    /** Plays sound effect id (15 built, 16 removed), once a frame. */
    public void playSound(int id) {
        if (channels.items[1].count++ == 0)
            SoundManager.getInstance().play(audio.ids[id]);
    }

    // ============================================================
    //  Pictures and drawing
    // ============================================================

    /** Panels BootForm loads. hud is archive 1 entry 14. */
    public UiPanel headerPanel, bottomPanel, titlePanel, rowPanel, imagePanel, statPanel, listPanel, hud,
            buttonPanel, infoPanel, tabPanel;
    public final UiPanel[] iconPanels = new UiPanel[2];
    /** Stat of each statPanel row. */
    public int[] statValues;
    /** Horse part layers 0 and 1 (archive 1 entry 15, named by cardNames). */
    public final UiPanel[] slotPanels = new UiPanel[cardNames.length];
    /** Same array as slotPanels. */
    public final UiPanel[] cardPanels = slotPanels, partSets = slotPanels, sidePanels = slotPanels;
    /** Item panels (archive 1 entry 21, named by itemNames). */
    public final UiPanel[] itemPanels = new UiPanel[itemNames.length];
    /** Icon of iconPanels[1] last shown, -1 none; page of the icon list. */
    public int lastIconIndex = -1;
    public int iconPage;
    /** Map pictures (updateMap loads them): sprites, markers, sky strip, digits, map chips, icons. */
    public UiPanel sprites, ribbonSet, fonts, mainPanel, overlayPanel, popup, panel;
    /** Cursor and marker picture of the map, shared by every map screen. */
    public static UiPanel overlay;
    /** Header picture of the map (screen width x header height) and its canvas. */
    public Offscreen renderTarget;
    public DrawCanvas canvas;
    /** Back buffers of the map and their canvases. */
    public static Offscreen backBuffer, backScratch;
    public static DrawCanvas backBufferGraphics, backScratchGraphics;
    /** Colour of separator lines. */
    public static int dimPen = DrawCanvas.rgb(160, 160, 160);

    /**
     * Sprite queues 0..3 of the map: rows {kind, key, depth, layer, frame, x, y, flags, part},
     * slotCounts[k] of them in slotData[k]. A queue is filled, then ordered (orderQueue) and drawn;
     * the first entry after its ordering starts it anew.
     */
    public final int[] slotCounts = new int[4];
    public final int[][][] slotData = new int[4][0][];
    private final boolean[] ordered = new boolean[4];
    /** View offset and rectangle of the queued sprites (setViewport). */
    private final int[] viewport = new int[6];

    /** Shows page page of the icon list. */
    public void setPage(int page) {
        iconPage = page;
    }

    /** Loads the map pictures no one has loaded yet (archive 1 entries 4, 8, 10, 16, 18, 19). */
    public void updateMap() {
        if (sprites == null)
            sprites = loadPanel(4);
        if (overlay == null)
            overlay = loadPanel(8);
        if (ribbonSet == null)
            ribbonSet = loadPanel(10);
        if (fonts == null)
            fonts = loadPanel(16);
        if (mainPanel == null)
            mainPanel = loadPanel(18);
        if (overlayPanel == null)
            overlayPanel = loadPanel(19);
    }

    private static UiPanel loadPanel(int entry) {
        UiPanel loaded = new UiPanel();
        loaded.load(ArchiveStore.readAsset(1, entry));
        return loaded;
    }

    /** A window of w x h centred on (120, 120) with a title bar 16 high. */
    public void drawWindow(DrawCanvas c, int w, int h, int flags, String title) {
        int left = 120 - w / 2;
        int top = 120 - h / 2;
        c.setColorRgb(250, 240, 215);
        c.fillRect(left, top, w, h);
        c.setColorRgb(140, 100, 50);
        c.fillRect(left, top, w, 16);
        c.drawRect(left, top, w, h);
        c.setColorRgb(255, 255, 255);
        c.drawString(title, 120, top + 2, 2);
    }

    /** The content box of a window, corners inclusive. */
    public void drawBox(DrawCanvas c, int left, int top, int right, int bottom) {
        c.setColorRgb(255, 255, 255);
        c.fillRect(left, top, right - left + 1, bottom - top + 1);
        c.setColorRgb(140, 100, 50);
        c.drawRect(left, top, right - left + 1, bottom - top + 1);
    }

    /** Text at (x, y): anchor 0 left, 2 centre, 4 right. */
    public void drawText(DrawCanvas c, int x, int y, int anchor, String text) {
        c.drawString(text, x, y, anchor);
    }

    /** prefix + text + suffix at (x, y) in font font; anchor as drawText. */
    public void drawText(DrawCanvas c, int font, String prefix, String text, String suffix, int x, int y, int style,
            int anchor) {
        c.drawString(prefix + text + suffix, x, y, anchor);
    }

    /** A number in the digit row font of fonts, between prefix and suffix. */
    public void drawLabel(DrawCanvas c, int font, String prefix, int value, String suffix, float x, float y, int style,
            int anchor) {
        drawValue(c, font, prefix + value + suffix, x, y, anchor);
    }

    /** Digits drawn with the frames 0-9 of row font of fonts; other characters as text. */
    public void drawValue(DrawCanvas c, int font, String digits, float x, float y, int anchor) {
        Layer row = fonts != null && font < fonts.frames.length ? fonts.frames[font] : null;
        int width = 0;
        for (int i = 0; i < digits.length(); i++)
            width += charWidth(c, row, digits.charAt(i));
        if (anchor == 4)
            x -= width;
        else if (anchor == 2)
            x -= width / 2;
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            if (row != null && ch >= '0' && ch <= '9')
                row.draw(c, x, y, fonts.base, ch - '0');
            else
                c.drawString(String.valueOf(ch), x, y);
            x += charWidth(c, row, ch);
        }
    }

    private static int charWidth(DrawCanvas c, Layer row, char ch) {
        if (row != null && ch >= '0' && ch <= '9' && row.getFrameCount() > ch - '0')
            return row.getBounds(ch - '0')[2];
        return c.getFontMetrics().stringWidth(String.valueOf(ch));
    }

    /** A long number in digit row font. */
    public void drawNumber(DrawCanvas c, int font, long value, float x, float y, int style, int anchor) {
        drawValue(c, font, String.valueOf(value), x, y, anchor);
    }

    /** A horse from its part layers: every part row of both layers, in frame frame. */
    public void drawHorseIcon(DrawCanvas c, int x, int y, Horse horse, int anim, int frame) {
        if (horse == null)
            return;
        for (int layer = 0; layer < 2; layer++) {
            UiPanel parts = slotPanels[layer];
            if (parts == null || horse.partsWithMane[layer] == null)
                continue;
            for (int i = 0; i < horse.partsWithMane[layer].length; i++)
                parts.drawIcon(c, x, y, horse.partsWithMane[layer][i], frame);
        }
    }

    /** A horse with its rider (character index rider, -1 none). */
    public void drawHorse(DrawCanvas c, int x, int y, Horse horse, int anim, int frame, int rider) {
        drawHorseIcon(c, x, y, horse, anim, frame);
        if (rider != -1)
            drawPortrait(c, x, y - 20, anim, frame, rider);
    }

    /** Portrait of character index: its row of iconPanels[0]. */
    public void drawPortrait(DrawCanvas c, int x, int y, int anim, int frame, int index) {
        if (iconPanels[0] != null)
            iconPanels[0].drawIcon(c, x, y, index, frame);
    }

    /** Gauge w wide at (x, y) of stat stat of horse, filled by value of its cap. */
    public void drawHorseRange(DrawCanvas c, int x, int y, int w, int value, int stat, Horse horse) {
        int cap = GameState.max(horse.getCap(stat), 1);
        c.setColorRgb(60, 60, 60);
        c.fillRect(x, y + 3, w, 6);
        c.setColorRgb(255, 169, 248);
        c.fillRect(x, y + 3, w * GameState.clamp(value, 0, cap) / cap, 6);
    }

    /** Building preview at (x, y) in orientation orient. */
    public void drawBuilding(DrawCanvas c, Building building, int x, int y, int orient, boolean ghost, int tick) {
        Layer row = building.getSpriteSet();
        if (row != null && row.getFrameCount() > 0)
            row.draw(c, x, y, mainPanel.base, orient);
    }

    /** Line above the map's bottom bar: nothing is shown there. */
    public void drawFooter(DrawCanvas c, int bottom, int mode) {
    }

    public void drawFooterFlag(DrawCanvas c, int bottom, boolean flag, int mode) {
    }

    /** Effect picture of the records screen: overlay row row. */
    public void drawEffect(DrawCanvas c, int x, int y, int row, int tick) {
        if (overlay != null)
            overlay.drawIcon(c, x, y, row, tick / 2);
    }

    /** Frame of animation anim at tick, changing every speed ticks. */
    public int getAnimIndex(int anim, int tick, int speed) {
        return tick / GameState.max(speed, 1);
    }

    /** Same as getAnimIndex. */
    public int animFrame(int anim, int tick, int speed) {
        return getAnimIndex(anim, tick, speed);
    }

    /** Frame of animation anim at tick, changing every 4 ticks. */
    public int getFrameIndex(int anim, int tick) {
        return tick / 4;
    }

    /** Canvas the bottom bar is drawn on: the screen's own. */
    public DrawCanvas beginLayer(DrawCanvas c) {
        return c;
    }

    /** The canvas clipRectOf clipped last. */
    private DrawCanvas clipOwner;

    /**
     * Clips c to the rectangle with corners (left, top) and (right, bottom), in place of the clip the
     * previous call set on c (the map's cards each set their own clip and never restore it).
     */
    public void clipRectOf(DrawCanvas c, int left, int top, int right, int bottom) {
        if (clipOwner == c)
            c.restore();
        clipOwner = c;
        c.clipRect(left, top, right - left, bottom - top);
    }

    /**
     * Undoes the view offset (x, y) of a map pass. The map adds the offset to the positions it
     * queues (units, tiles, markers), never to the canvas, so the canvas keeps its origin at 0: the
     * overlays drawn after it (cursor, unit mark) are placed in view pixels too.
     */
    public void translateView(DrawCanvas c, int x, int y) {
        c.translate(0, 0);
    }

    /** {x, y, w, h} of frame f of row drawn at (x, y). */
    public int[] getSpriteRect(Layer row, int x, int y, int f) {
        if (row == null || row.getFrameCount() == 0)
            return new int[] { x, y, 0, 0 };
        int[] b = row.getBounds(f);
        return new int[] { x + b[0], y + b[1], b[2], b[3] };
    }

    /** Same as getSpriteRect. */
    public int[] getSpriteBounds(Layer row, int x, int y, int f) {
        return getSpriteRect(row, x, y, f);
    }

    /** {dx, dy, w, h} of the drawn parts of a frame. */
    public short[] getBounds(Object owner, int[][] parts) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i][1] < 0)
                continue;
            left = Math.min(left, parts[i][2]);
            top = Math.min(top, parts[i][3]);
            right = Math.max(right, parts[i][2] + parts[i][4]);
            bottom = Math.max(bottom, parts[i][3] + parts[i][5]);
        }
        if (left > right)
            return new short[4];
        return new short[] { (short) left, (short) top, (short) (right - left), (short) (bottom - top) };
    }

    /** Queues a sprite into map queue k; returns its row index there. */
    public int queueSprite(int k, int kind, int key, int depth, int layer, int frame, int x, int y, int flags, int part) {
        if (ordered[k]) {
            ordered[k] = false;
            slotCounts[k] = 0;
        }
        if (slotData[k].length <= slotCounts[k]) {
            int[][] grown = new int[slotData[k].length * 2 + 16][];
            System.arraycopy(slotData[k], 0, grown, 0, slotData[k].length);
            slotData[k] = grown;
        }
        slotData[k][slotCounts[k]] = new int[] { kind, key, depth, layer, frame, x, y, flags, part };
        return slotCounts[k]++;
    }

    /** Queues a whole frame (an icon). */
    public int queueIcon(int k, int kind, int key, int depth, int layer, int frame, int x, int y) {
        return queueSprite(k, kind, key, depth, layer, frame, x, y, 0, 0);
    }

    /** Same as queueIcon. */
    public int addEvent(int k, int kind, int key, int depth, int layer, int frame, int x, int y) {
        return queueIcon(k, kind, key, depth, layer, frame, x, y);
    }

    /** Queues a whole frame with flags and no key. */
    public int queueAnim(int k, int kind, int depth, int layer, int frame, int x, int y, int flags) {
        return queueSprite(k, kind, -1, depth, layer, frame, x, y, flags, 0);
    }

    /** The view offset (dx, dy) and rectangle {x, y, w, h} of the queued sprites. */
    public void setViewport(int dx, int dy, int[] rect) {
        viewport[0] = dx;
        viewport[1] = dy;
        System.arraycopy(rect, 0, viewport, 2, 4);
    }

    /**
     * Orders queue layer for drawing (empty when nothing was queued since its last ordering): ranks
     * by the occluders LabelLayout was given (computeRanking rewrites row[2], then reset drops them),
     * then sorts by them.
     */
    public void orderQueue(int layer, int offset) {
        if (ordered[layer])
            slotCounts[layer] = 0;
        ordered[layer] = true;
        LabelLayout.computeRanking(layer, offset);
        LabelLayout.reset(layer);
        java.util.Arrays.sort(slotData[layer], 0, slotCounts[layer], (a, b) -> Integer.compare(a[2], b[2]));
    }

    /**
     * Draws the sprites of queue queue whose kind is in mask (bit 1 << kind), in queue order: kind 3
     * part row[8] of frame row[4] of building row[1] / 10000's picture; kinds 5, 6 and 15 part row[8]
     * of frame row[4] of row row[3] (15: of side panel row[3] / 1000); the icon kinds the whole frame
     * (20: the unit mark, row 63).
     */
    public void drawQueue(DrawCanvas c, int queue, int mask) {
        for (int i = 0; i < slotCounts[queue]; i++) {
            int[] row = slotData[queue][i];
            if (row[0] < 0 || row[0] > 31 || (mask & 1 << row[0]) == 0)
                continue;
            if (row[0] == 3) {
                Layer set = buildings[row[1] / 10000].getSpriteSet();
                if (set != null)
                    set.drawPart(c, row[5], row[6], mainPanel.base, row[4], row[8]);
                continue;
            }
            UiPanel source = row[0] == 15 ? sidePanels[row[3] / 1000] : row[0] == 16 ? overlayPanel : mainPanel;
            int index = row[0] == 15 ? row[3] % 1000 : row[0] == 20 ? 63 : row[3];
            if (source != null && (index >= source.frames.length || source.frames[index] == null))
                source = sprites;
            if (source == null || index >= source.frames.length || source.frames[index] == null)
                continue;
            if (row[0] == 5 || row[0] == 6 || row[0] == 15)
                source.frames[index].drawPart(c, row[5], row[6], source.base, Math.max(row[4], 0), row[8]);
            else
                source.drawIcon(c, row[5], row[6], index, Math.max(row[4], 0));
        }
    }

    /** Pixel of the top-left of tile (col, row) on the map. */
    public int[] toScreen(int col, int row) {
        return new int[] { (col - row) * 30, (col + row) * 15 };
    }

    /** Same as toScreen. */
    public int[] tileToScreen(int col, int row) {
        return toScreen(col, row);
    }

    /** Map coordinates of a screen point: the map is drawn unscaled. */
    public static int[] toWorld(int x, int y) {
        return new int[] { x, y };
    }

    /** Zoomed drawing of the map: off. */
    public boolean isZoomEnabled() {
        return false;
    }

    /** Filtered drawing of the map: off. */
    public boolean isFilterEnabled() {
        return false;
    }

    /** scene is the one on top (updated this frame). */
    public static boolean isActive(Object scene) {
        return FrameTimer.getInstance().getCurrentScene() == scene;
    }

    /** Same as isActive. */
    public static boolean isCurrent(Object scene) {
        return isActive(scene);
    }

    /** Same as isActive. */
    public static boolean canAct(Object scene) {
        return isActive(scene);
    }

    /** Same as isActive. */
    public static boolean canContinue(Object scene) {
        return isActive(scene);
    }

    /** Same as isActive. */
    public static boolean showsOverlays(Object scene) {
        return isActive(scene);
    }

    /** Soft-key command cmd was given this frame (2 back, 3 menu, 4 info, 9 rotate, 16 restart). */
    public static boolean isPressed(int cmd) {
        return GlCanvas.isCommandPressed(cmd);
    }

    /** Same as isPressed. */
    public static boolean isTriggered(int cmd) {
        return isPressed(cmd);
    }


    /** Frame f of row stretched to w wide (-1 natural) at (x, y). */
    public static void drawSprite(DrawCanvas c, int x, int y, Layer row, int f, int w) {
        drawSpriteSized(c, x, y, row, f, w, -1);
    }

    /** Frame f of row stretched to w x h (-1 natural) at (x, y); a missing row draws nothing. */
    public static void drawSpriteSized(DrawCanvas c, int x, int y, Layer row, int f, int w, int h) {
        if (row != null)
            row.drawSized(c, x, y, f, w, h);
    }

    /** Width of a name: 1 a half-width character, 2 any other. */
    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += text.charAt(i) < 0x100 ? 1 : 2;
        return width;
    }

    // ============================================================
    //  Static helpers
    // ============================================================

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static long clamp(long value, long min, long max) {
        return value < min ? min : value > max ? max : value;
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }



    /** The smaller of a and b: b is the upper bound of a. */
    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** Same as min. */
    public static int atMost(int a, int b) {
        return min(a, b);
    }


    /** Same as min. */
    public static int cap(int a, int b) {
        return min(a, b);
    }

    /** Same as min. */
    public static int clampValue(int a, int b) {
        return min(a, b);
    }

    /** The larger of a and b: b is the lower bound of a. */
    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Same as max. */
    public static int atLeast(int a, int b) {
        return max(a, b);
    }


    public static float maxFloat(float a, float b) {
        return a > b ? a : b;
    }

    /** A stat as shown: unchanged. */
    public static int scaleStat(int value) {
        return value;
    }

    public static int[] copy(int[] a) {
        return ArrayUtil.copy(a);
    }

    // ============================================================
    //  Static tables
    // ============================================================

    /**
     * Values the screens hand to applySetting for their soft-key pairs: the command ids 0..16,
     * which carry no setting in their high bits.
     */
    public static final int[] CONSTANTS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    /** Same array as CONSTANTS. */
    public static final int[] settingValues = CONSTANTS, settingSlots = CONSTANTS, ranges = CONSTANTS;
    /** Tables handed to ParsedData's constructor, which does not use them. */
    public static final int[] keyA = { 0, 1, 2 }, keyB = { 3 }, keyC = { 4 }, keyD = {}, keyE = {};
    /** Same arrays as keyA..keyE. */
    public static final int[] tableA = keyA, tableB = keyB, tableC = keyC, tableD = keyD, tableE = keyE;
    /** Entries of the horse part layers in archive 1 entry 15. */
    public static final String[] cardNames = { "card0.inf", "card1.inf" };
    /** Same array as cardNames. */
    public static final String[] slotNames = cardNames;
    /** Entries of the item panels in archive 1 entry 21. */
    public static final String[] itemNames = { "item0.inf", "item1.inf", "item2.inf", "item3.inf" };
    /** Tab setup: menuTable[1][4] is the number of tabs. */
    public static final int[][] menuTable = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 19 } };
    /** Tabs that are enabled. */
    public static final int[] flagTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    /** Holders of the records before anyone beat them. */
    public static final String[] defaultRecordNames = { "---", "---" };
    /** The four map directions {dx, dy} in screen steps: up-right, down-right, down-left, up-left. */
    public static final int[][] directions = { { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 } };
    /** Same array as directions. */
    public static final int[][] directionOffsets = directions;
}
