package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.map.RanchDriver;
import app.model.Condition;
import app.model.Horse;
import game.ai.board.Tile;
import ralrarex.android.io.ArchiveStore;

/**
 * The game state as the program fills and keeps it: BootForm's loader on the shipped data, the
 * system record in store slot 0, and the game in its slot. Main is launched once, from a save behind
 * the licence check, and run to the map; then the game is ended (the map saves the game as it
 * leaves) and the checks run alone on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStateTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    private static final File DATA = new File("src/main/assets-src/1/0");
    private static RanchDriver d;

    /** Boots to the map once, then ends the game and waits for its thread. */
    private static GameState booted() throws Exception
    {
        if (d == null) {
            d = RanchDriver.newGame();
            d.end();
        }
        return d.g;
    }

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    /** Non-empty lines of a shipped table, its row count. */
    private static int rows(String file) throws Exception
    {
        int n = 0;
        for (String line : Files.readAllLines(new File(DATA, file).toPath(), StandardCharsets.UTF_8)) {
            n += line.isEmpty() ? 0 : 1;
        }
        return n;
    }

    /** Pieces of a text file whose records are separated by sep. */
    private static int pieces(String file, String sep) throws Exception
    {
        return new String(Files.readAllBytes(new File(DATA, file).toPath()), StandardCharsets.UTF_8).split(sep, -1).length;
    }

    @Test
    public void bootLoadsEveryTable() throws Exception
    {
        GameState g = booted();
        assertEquals(rows("events.txt"), g.events.length);
        assertEquals(rows("charas.txt"), g.characters.length);
        assertEquals(rows("chips.txt"), g.buildings.length);
        assertEquals(rows("circuits.txt"), g.courses.length);
        assertEquals(rows("entries.txt"), g.trainees.length);
        assertEquals(rows("bloods.txt"), g.factors.length);
        assertEquals(rows("items.txt"), g.researches.length);
        assertEquals(rows("trainings.txt"), g.quests.length);
        assertEquals(rows("abilities.txt"), g.skills.length);
        assertEquals(rows("estimate_events.txt"), g.levels.length);
        assertEquals(rows("triple_crowns.txt"), g.chapters.length);
        assertEquals(rows("horses.txt"), g.baseHorses.length);
        assertEquals(pieces("strtbl.txt", "\n"), Condition.labels.length);
        assertEquals(pieces("manual.txt", "\\|"), g.manualLines.length);
        assertEquals(pieces("talk.txt", "\\|"), GameState.talkLines.length);
        assertEquals(pieces("news.txt", "\\|"), g.newsIds.length);
        int lastId = 0;
        for (String line : Files.readAllLines(new File(DATA, "evtmsgs.tsv").toPath(), StandardCharsets.UTF_8)) {
            lastId = Math.max(lastId, Integer.parseInt(line.split("\t")[0]));
        }
        assertEquals(lastId + 1, g.eventMessages.length);
        // Archive 1 entry 11: one name, picture and limit per course file.
        File courses = new File("src/main/assets-src/1/11");
        assertEquals(Files.readAllLines(new File(courses, "info.csv").toPath()).size(), g.courseNames.length);
        for (int i = 0; i < g.courseNames.length; i++) {
            assertTrue(g.courseImages[i].length > 0);
            String limit = Files.readAllLines(new File(courses, String.format("course%02d.txt", i)).toPath()).get(0);
            assertEquals(Integer.parseInt(limit.trim()), g.courseLimits[i]);
        }
        // eventList keeps the events whose first requirement is not a date: 102, not 103 ({0,0,2}).
        assertEquals(1, g.eventList.length);
        assertSame(g.events[0], g.eventList[0]);
        // The tables the map scans are registered as its entry groups.
        assertSame(g.characters, g.entryGroups[0]);
        assertSame(g.buildings, g.entryGroups[1]);
        assertSame(g.events, g.entryGroups[2]);
        assertSame(g.courses, g.entryGroups[3]);
        assertSame(g.trainees, g.entryGroups[4]);
    }

    @Test
    public void systemRecordSavedAndLoadedBack() throws Exception
    {
        GameState g = booted();
        // What the boot wrote: the counter lowered once, the unlock tables sized by the tables.
        g.load();
        assertEquals(29, g.saveData.values[5]);
        assertEquals(g.characters.length, g.saveData.tables[0].length);
        assertEquals(g.buildings.length, g.saveData.tables[3].length);
        g.saveData.values[3] = 4;
        g.saveData.longs[1] = 1234567890123L;
        g.saveData.texts[10] = "日志";
        g.saveData.tables[2][7] = 5;
        g.saveData.recordNames[1] = "记录";
        g.save();
        g.saveData.values[3] = 0;
        g.saveData.texts[10] = "";
        g.saveData.tables[2] = new byte[0];
        g.load();
        assertEquals(4, g.saveData.values[3]);
        assertEquals(1234567890123L, g.saveData.longs[1]);
        assertEquals("日志", g.saveData.texts[10]);
        assertEquals(5, g.saveData.tables[2][7]);
        assertEquals("记录", g.saveData.recordNames[1]);
    }

    @Test
    public void gameSavedToItsSlotLoadsBackEqual() throws Exception
    {
        GameState g = booted();
        // The map saved the game to slot 3 as it left.
        assertTrue(g.loadState(3));
        g.vars.values[0] = 2;
        g.vars.values[1] = 5;
        g.vars.values[2] = 3;
        g.vars.longs[0] = 4321000L;
        g.vars.texts[0] = "新牧场";
        assertEquals(0, ((Horse) g.horses.elementAt(4)).state);
        ((Horse) g.horses.elementAt(4)).setState(2);
        g.setFlag(103);
        g.records.addElement(new int[] { 1, 0, 3, 10 });
        g.playerSlots = new int[][] { { 1, 2 } };
        int stables = g.buildings[64].count;
        Tile tile = g.map.placeTile(64, g.map.minCol + 3, g.map.minRow + 2, false, 0);
        g.saveState();
        byte[] saved = ArchiveStore.readAsset(0, 3);

        g.newGame();
        assertFalse(g.isDone(103));
        assertTrue(g.loadState(3));
        assertEquals(3, g.slot);
        assertEquals(2, g.vars.values[0]);
        assertEquals(5, g.vars.values[1]);
        assertEquals(3, g.vars.values[2]);
        assertEquals(4321000L, g.vars.longs[0]);
        assertEquals("新牧场", g.vars.texts[0]);
        assertEquals(g.baseHorses.length, g.horses.size());
        assertEquals(2, ((Horse) g.horses.elementAt(4)).state);
        assertTrue(g.isDone(103));
        assertArrayEquals(new int[] { 1, 0, 3, 10 }, (int[]) g.records.elementAt(0));
        assertArrayEquals(new int[] { 1, 2 }, g.playerSlots[0]);
        assertEquals(64, g.map.tiles[tile.row][tile.col].card().building.slot);
        assertEquals(stables + 1, g.buildings[64].count);
        // The slot summary in the system record.
        assertEquals(20503, g.saveData.values[8]);
        assertEquals("新牧场", g.saveData.texts[6]);
        // Everything saveState writes comes back: saving again gives the same bytes.
        g.saveState();
        assertArrayEquals(saved, ArchiveStore.readAsset(0, 3));
    }

    @Test
    public void refreshItemsKeepsSkillsById() throws Exception
    {
        GameState g = booted();
        // Template 0 is of bloodline 0, whose line gives skill 1 at level 1.
        Horse horse = new Horse(0, g.baseHorses[0]);
        assertArrayEquals(new int[] { 1, 1 }, g.factors[horse.lineId].ranges[0]);
        horse.skills = new int[][] { { 5, 2 } };
        horse.refreshItems();
        assertArrayEquals(new int[][] { { 1, 1 }, { 5, 2 } }, horse.skills);
    }
}
