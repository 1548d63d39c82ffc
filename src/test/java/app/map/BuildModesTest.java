package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.ai.board.Card;

/**
 * The building modes of the ranch map, each started from the main menu of a new game (Main runs once
 * for the class): build (mode 1), lay a line (2), demolish (3), move or rotate (4) and expand the
 * land (8), with the refusals their code makes. The free land of a new game is columns 7-13 x rows
 * 7-12, with the road on rows 11-12, the main house on columns 10-12 x rows 8-10 and the gate at
 * (13, 12); each test uses tiles of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildModesTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    private static final int PINE = 4, STATUE = 17, GATE = 70, ROAD = 65, FENCE = 58;

    private static RanchDriver map() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        if (d.mode() != 0) {
            d.command(2);
        }
        assertEquals(0, d.mode());
        return d;
    }

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    @Test
    public void buildsTheFacilityPickedInTheMainMenuAtTheCursor() throws Exception
    {
        RanchDriver d = map();
        d.build(PINE);
        assertEquals(1, d.mode());
        d.cursor(8, 8);
        long gold = d.gold();
        int count = d.g.buildings[PINE].count;
        int sounds = d.played(15).size();
        d.select();
        assertEquals(gold - 2000, d.gold());
        assertEquals(sounds + 1, d.played(15).size());
        assertEquals(PINE, d.tile(8, 8).getType());
        assertEquals(count + 1, d.g.buildings[PINE].count);
        // Still building: the same place again is refused as overlapping.
        assertEquals(1, d.mode());
        d.select();
        assertEquals("与设施重叠了", d.shown());
        assertEquals(gold - 2000, d.gold());
        d.atMap();
        d.command(2);
        assertEquals(0, d.mode());
    }

    @Test
    public void buildRefusesARoadAndShortMoneyAndBackBuildsNothing() throws Exception
    {
        RanchDriver d = map();
        d.build(PINE);
        d.cursor(11, 12);
        d.select();
        assertEquals("无法在这里建造", d.shown());
        d.atMap();
        long gold = d.gold();
        d.g.player.gold[0] = 1999;
        d.cursor(9, 9);
        d.select();
        assertEquals("资金不足", d.shown());
        assertEquals(1999, d.gold());
        assertEquals(0, d.tile(9, 9).getType());
        d.atMap();
        d.g.player.gold[0] = gold;
        d.command(2);
        assertEquals(0, d.mode());
        assertEquals(gold, d.gold());
        assertEquals(0, d.tile(9, 9).getType());
    }

    @Test
    public void rotatingTurnsTheFootprintBeforeBuilding() throws Exception
    {
        RanchDriver d = map();
        d.build(-1);
        assertEquals(1, d.mode());
        // Orientation 0 lies along the row, into column 6 outside the land.
        d.cursor(7, 10);
        d.select();
        assertEquals("无法在这里建造", d.shown());
        d.atMap();
        d.command(9);
        long gold = d.gold();
        d.select();
        Card gate = d.tile(7, 10).card();
        assertEquals(GATE, gate.building.slot);
        assertEquals(1, gate.orientation);
        assertSame(gate, d.tile(7, 9).card());
        assertEquals(gold - 50000, d.gold());
        d.command(2);
    }

    @Test
    public void aLineRunsFromItsStartAlongTheLongerSideForItsTiles() throws Exception
    {
        RanchDriver d = map();
        d.build(-6);
        assertEquals(2, d.mode());
        // Command 16 drops a start: the next SELECT starts again.
        d.cursor(13, 7);
        d.select();
        d.command(16);
        d.cursor(10, 7);
        long gold = d.gold();
        d.select();
        assertEquals(gold, d.gold());
        d.cursor(12, 8);
        d.select();
        assertEquals(gold - 3 * 200, d.gold());
        for (int c = 10; c <= 12; c++) {
            assertEquals(ROAD, d.tile(c, 7).getType());
        }
        assertEquals(0, d.tile(13, 7).getType());
        assertEquals(3, d.tile(12, 8).getType());
        // Too little money for the next line: nothing is laid.
        d.cursor(7, 7);
        d.select();
        d.cursor(9, 7);
        d.g.player.gold[0] = 599;
        d.select();
        assertEquals("资金不足", d.shown());
        assertEquals(0, d.tile(8, 7).getType());
        d.atMap();
        d.g.player.gold[0] = gold;
        // With a start picked, the right soft key drops it; then it goes back.
        d.command(16);
        d.command(2);
        assertEquals(0, d.mode());
    }

    @Test
    public void aFacilityLimitedToOneEndsTheModeOnceBuiltAndIsGivenBackWhenDemolished() throws Exception
    {
        RanchDriver d = map();
        long gold = d.gold();
        d.g.player.gold[0] = 1000000;
        d.build(STATUE);
        d.cursor(13, 9);
        d.select();
        assertEquals(STATUE, d.tile(13, 9).getType());
        assertEquals(0, d.g.buildings[STATUE].durability);
        assertEquals(0, d.mode());
        d.menu(1);
        d.cursor(13, 9);
        d.select();
        assertNull(d.tile(13, 9).card());
        assertEquals(1, d.g.buildings[STATUE].durability);
        d.command(2);
        d.g.player.gold[0] = gold;
    }

    @Test
    public void demolishingChargesTheRemovalCostOfAFacilityOrALine() throws Exception
    {
        RanchDriver d = map();
        d.build(PINE);
        d.cursor(8, 9);
        d.select();
        d.command(2);
        d.menu(1);
        assertEquals(3, d.mode());
        // The main house cannot be demolished; a pine needs its removal cost of 500.
        long gold = d.gold();
        d.cursor(11, 9);
        d.select();
        assertEquals(3, d.tile(11, 9).getType());
        d.g.player.gold[0] = 499;
        d.cursor(8, 9);
        d.select();
        assertEquals("资金不足", d.shown());
        assertEquals(PINE, d.tile(8, 9).getType());
        d.atMap();
        d.g.player.gold[0] = gold;
        d.select();
        assertEquals(gold - 500, d.gold());
        assertNull(d.tile(8, 9).card());
        // A line: its first tile, then its end; each road tile costs 50.
        d.cursor(7, 11);
        d.select();
        d.cursor(9, 11);
        d.select();
        for (int c = 7; c <= 9; c++) {
            assertEquals(0, d.tile(c, 11).getType());
        }
        assertEquals(ROAD, d.tile(10, 11).getType());
        assertEquals(gold - 500 - 3 * 50, d.gold());
        d.command(2);
        assertEquals(0, d.mode());
    }

    @Test
    public void movingCostsFiveThousandAndTurningInPlaceIsFree() throws Exception
    {
        RanchDriver d = map();
        d.menu(2);
        assertEquals(4, d.mode());
        long gold = d.gold();
        d.g.player.gold[0] = 4999;
        d.cursor(13, 12);
        d.select();
        assertEquals("资金不足", d.shown());
        d.atMap();
        d.g.player.gold[0] = gold;
        // Nothing was picked up, so another tile does nothing.
        d.cursor(9, 10);
        d.select();
        assertEquals(GATE, d.tile(13, 12).getType());
        assertNull(d.tile(9, 10).card());
        // Picked up, then put down elsewhere.
        d.cursor(13, 12);
        d.select();
        d.cursor(9, 10);
        d.select();
        Card gate = d.tile(9, 10).card();
        assertEquals(GATE, gate.building.slot);
        assertSame(gate, d.tile(9, 9).card());
        assertNull(d.tile(13, 12).card());
        assertEquals(gold - 5000, d.gold());
        // Picked up and put back turned: free.
        d.select();
        d.command(9);
        d.select();
        gate = d.tile(9, 10).card();
        assertEquals(0, gate.orientation);
        assertSame(gate, d.tile(8, 10).card());
        assertNull(d.tile(9, 9).card());
        // Picked up and put back as it was: nothing changes.
        d.select();
        d.select();
        assertSame(gate, d.tile(9, 10).card());
        assertEquals(gold - 5000, d.gold());
        d.command(2);
        assertEquals(0, d.mode());
    }

    @Test
    public void expandingClearsTheNextLandAndRebuildsTheFence() throws Exception
    {
        RanchDriver d = map();
        int expansions = d.g.vars.ints[52];
        long gold = d.gold();
        d.menu(3);
        assertEquals(8, d.mode());
        assertTrue(d.run.waitFor(() -> d.mode() == 0, 20000));
        assertTrue(d.run.waitFor(() -> "牧场的土地扩大了！".equals(d.shown()), 5000));
        assertEquals(5, d.g.map.minRow);
        assertEquals(expansions + 1, d.g.vars.ints[52]);
        assertEquals(gold, d.gold());
        for (int c = 7; c <= 13; c++) {
            assertEquals(FENCE, d.tile(c, 4).getType());
        }
        assertEquals(FENCE, d.tile(6, 5).getType());
        assertEquals(FENCE, d.tile(6, 6).getType());
        // The old fence goes once the effects on its tiles have run.
        d.atMap();
        d.run.frames(70);
        for (int c = 7; c <= 13; c++) {
            assertNull(d.tile(c, 6).card());
            assertEquals(0, d.tile(c, 5).getType());
        }
    }
}
