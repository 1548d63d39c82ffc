package app.map;

import static app.map.RanchDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.model.Horse;
import app.model.Apprentice;
import app.model.Quest;
import app.model.Skill;
import game.ai.Unit;
import game.ai.board.Card;

/**
 * The people and horses on the ranch map of a saved game: a new game is played and ended, a
 * stable, a staff house and a hired member of staff are added to its save, and the program is
 * started again on it. Units walk out and back with the hour, visitors come by the hour's odds, and
 * a tap or SELECT follows a unit and opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapUnitsTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    /** The hired member of staff (character slot). */
    private static final int STAFF = 1;
    private static RanchDriver d;

    private static RanchDriver map() throws Exception
    {
        return d = RanchDriver.savedGame(g -> {
            g.map.placeTile(64, 9, 10, false, 0);
            g.map.placeTile(61, 8, 8, false, 0);
            g.characters[STAFF].setStatus(2);
            // The news of the three-year-olds (215) would cover the map at the first six o'clock.
            g.seenFlags[215] = 1;
        });
    }

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    private static List<Unit> horseUnits(GameState g)
    {
        List<Unit> found = new ArrayList<Unit>();
        for (Object u : g.unitGroups[1].toArray()) {
            found.add((Unit) u);
        }
        return found;
    }

    /** Sets the clock (seconds of the day) on the game thread. */
    private static void clock(int seconds)
    {
        d.onGame(() -> d.g.vars.values[3] = seconds);
    }

    @Test
    public void horsesAndStaffWalkOutInTheMorningAndBackAtNoon() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        int onRanch = 0;
        for (Object o : g.horses) {
            Horse h = (Horse) o;
            if (h.state == 2) {
                onRanch++;
                assertEquals(1, g.findUnit(h).mode);
            }
        }
        assertEquals(onRanch, horseUnits(g).size());
        Unit staff = g.findUnit(STAFF);
        assertEquals(0, staff.mode);
        Card stable = (Card) g.map.slotLists[64].firstElement();
        Card house = (Card) g.map.slotLists[61].firstElement();
        // At noon each goes to its stall or bed and in.
        clock(11 * 3600 + 50 * 60);
        assertTrue(d.run.waitFor(() -> horseUnits(g).stream().allMatch(u -> u.home == stable), 10000));
        assertTrue(d.run.waitFor(() -> horseUnits(g).stream().allMatch(u -> u.state == 7 && !u.isVisible()), 20000));
        assertTrue(d.run.waitFor(() -> staff.home == house, 10000));
        // From four in the morning they are out on the ranch.
        morning();
    }

    @Test
    public void aMovedStableTakesTheHorsesInItAlong() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        // The land is expanded for room above the stable (columns 7-9 x rows 9-10).
        d.menu(3);
        assertTrue(d.run.waitFor(() -> d.mode() == 0, 20000));
        d.atMap();
        d.run.frames(70);
        clock(11 * 3600 + 50 * 60);
        assertTrue(d.run.waitFor(() -> horseUnits(g).stream().allMatch(u -> u.state == 7 && !u.isVisible()), 30000));
        d.menu(2);
        d.cursor(9, 10);
        d.select();
        d.cursor(9, 6);
        d.select();
        Card moved = d.tile(9, 6).card();
        assertEquals(64, moved.building.slot);
        assertNull(d.tile(9, 10).card());
        for (Unit u : horseUnits(g)) {
            assertSame(moved, u.home);
        }
        d.command(2);
        // Sent out by the move, they walk over and go in again.
        assertTrue(d.run.waitFor(() -> horseUnits(g).stream().allMatch(u -> u.home == moved && !u.isVisible()), 30000));
        morning();
    }

    /** Sets the clock to just before four: the horses come out, and the morning lasts some 9 s. */
    private static void morning()
    {
        clock(4 * 3600 - 60);
        assertTrue(d.run.waitFor(() -> horseUnits(d.g).stream().allMatch(u -> u.state == 6 && u.isVisible()), 10000));
    }

    /**
     * Waits up to 3000 frames for the condition, the clock held at ten o'clock (odds 1 in 84 a frame):
     * the idle clock would pass a day in some 2 s. Read on this thread, the hold may miss a frame or two.
     */
    private static boolean inDaylight(java.util.function.BooleanSupplier condition)
    {
        d.atMap();
        return d.run.waitFrames(() -> {
            d.g.vars.values[3] = 10 * 3600;
            return condition.getAsBoolean();
        }, 3000);
    }

    @Test
    public void aUnitGoesWithItsHorseOrPersonLeavingTheRanch() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        Horse horse = ((Unit) g.unitGroups[1].lastElement()).horse;
        d.onGame(() -> horse.state = 3);
        assertNull(g.findUnit(horse));
        // Back but booked away for mating: no unit.
        d.onGame(() -> {
            horse.state = 2;
            horse.matingBooked = true;
        });
        assertNull(g.findUnit(horse));
        d.onGame(() -> horse.matingBooked = false);
        Unit back = g.findUnit(horse);
        assertEquals(1, back.mode);
        // The stall its old unit had is free for it at noon.
        clock(11 * 3600 + 50 * 60);
        assertTrue(d.run.waitFor(() -> back.home == g.map.slotLists[64].firstElement(), 10000));
        morning();
        d.onGame(() -> g.characters[STAFF].status = 1);
        assertNull(g.findUnit(STAFF));
        d.onGame(() -> g.characters[STAFF].status = 2);
        assertEquals(0, g.findUnit(STAFF).mode);
    }

    @Test
    public void visitorsComeOnlyWhenACharacterMayVisit() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        // No character met and visiting (flag 64): a roll that comes up brings nobody.
        List<Apprentice> visitors = new ArrayList<Apprentice>();
        for (Apprentice c : g.characters) {
            if (c.status == 1 && c.hasFlag(64)) {
                visitors.add(c);
            }
        }
        assertFalse(visitors.isEmpty());
        d.onGame(() -> {
            for (Apprentice c : visitors) {
                c.status = 0;
            }
            for (Object u : g.unitGroups[3].toArray()) {
                g.removeUnit((Unit) u);
            }
            g.vars.values[41] = 0;
        });
        assertTrue(inDaylight(() -> g.vars.values[41] > 0));
        assertEquals(0, g.unitGroups[3].size());
        // Met again: the next roll brings one of them in at an entrance.
        d.onGame(() -> {
            for (Apprentice c : visitors) {
                c.status = 1;
            }
            g.vars.values[41] = 0;
        });
        assertTrue(inDaylight(() -> g.unitGroups[3].size() > 0));
        Unit visitor = (Unit) g.unitGroups[3].firstElement();
        assertTrue(visitors.contains(visitor.apprentice()));
        assertTrue(visitor.currentTile().col == g.map.maxCol || visitor.currentTile().row == g.map.maxRow);
        // Followed, SELECT shows who came.
        follow(visitor);
        d.select();
        assertEquals(78, d.task().id);
        assertEquals(visitor.apprentice().name + "来访了。", d.shown());
    }

    @Test
    public void aTapFollowsAHorseWithAHintShownOnceAndSelectOpensItsDetails() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        morning();
        d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals(0, g.vars.values[6] & 32768);
        // The first unit listed wins where units overlap.
        Unit horse = (Unit) g.units.firstElement();
        tap(horse);
        assertEquals("马匹追踪开始。<br>在这之后，再次点击可查看马的详细情报。", d.shown());
        assertEquals(32768, g.vars.values[6] & 32768);
        d.atMap();
        assertTrue(d.run.waitFor(() -> d.mode() == 0, 2000));
        d.select();
        assertEquals(64, d.task().id);
        assertSame(horse.horse, d.task().cargo);
        assertEquals(horse.horse.name + "的详细情况", d.shown());
        d.atMap();
        // The same horse as a growing foal: its details are task 39; the hint is not shown again.
        d.onGame(() -> {
            horse.horse.isFoal = true;
            horse.horse.ageTimer = 0;
            horse.horse.ageLimit = Integer.MAX_VALUE;
        });
        d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        tap(horse);
        assertSame(d.map(), d.run.top());
        assertTrue(d.run.waitFor(() -> d.mode() == 0, 2000));
        d.select();
        assertEquals(39, d.task().id);
        assertSame(horse.horse, d.task().cargo);
        d.atMap();
        d.onGame(() -> horse.horse.isFoal = false);
        // A tap away from the units drops the one followed.
        assertSame(horse, RanchDriver.field(BattleScreen.class, d.map(), "selectedUnit"));
        d.run.tap(1, (Integer) RanchDriver.field(BattleScreen.class, d.map(), "headerHeight") + 1);
        assertNull(RanchDriver.field(BattleScreen.class, d.map(), "selectedUnit"));
        d.atMap();
        // The hint, shown once for horses and people alike, is the people's on a person.
        Unit staff = g.findUnit(STAFF);
        d.onGame(() -> {
            g.vars.values[6] &= ~32768;
            staff.placeAt(d.tile(13, 7).centerX, d.tile(13, 7).centerY, 0);
        });
        d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        tap(staff);
        assertEquals("人物追踪开始。<br>在这之后，再次点击可查看人物的详细情报。", d.shown());
        d.atMap();
        assertTrue(d.run.waitFor(() -> d.mode() == 0, 2000));
    }

    @Test
    public void selectOnAFollowedPersonOrRiddenHorseOpensTheChosenDetails() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        morning();
        // The person stands apart from the horses, at (13, 7).
        Unit staff = g.findUnit(STAFF);
        d.onGame(() -> staff.placeAt(d.tile(13, 7).centerX, d.tile(13, 7).centerY, 0));
        follow(staff);
        d.select();
        assertEquals(32, d.task().id);
        assertSame(staff, d.task().unit);
        assertEquals(g.characters[STAFF].name + "的情况", d.shown());
        d.atMap();
        // A horse with its rider: mode 7, back to mode 0 without a task.
        Unit horse = (Unit) g.units.firstElement();
        d.onGame(() -> horse.targetIndex = STAFF);
        follow(horse);
        d.select();
        assertEquals(7, d.mode());
        d.command(2);
        assertEquals(0, d.mode());
        assertSame(d.map(), d.run.top());
        // RIGHT and LEFT switch between rider (0) and horse (1); SELECT opens the one chosen.
        for (int key : new int[] { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT }) {
            d.select();
            assertEquals(7, d.mode());
            int choice = g.player.stats[70];
            d.key(key, 1);
            assertEquals(1 - choice, g.player.stats[70]);
            d.select();
            assertEquals(0, d.mode());
            assertEquals(choice == 0 ? 64 : 32, d.task().id);
            assertSame(choice == 0 ? horse.horse : null, d.task().cargo);
            assertSame(choice == 0 ? null : staff, d.task().unit);
            d.atMap();
        }
        d.onGame(() -> horse.targetIndex = -1);
    }

    @Test
    public void aTrainingChosenInAHorsesDetailsIsPaidAndGainsLessOnARepeat() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        morning();
        Unit unit = horseUnits(g).get(0);
        Horse h = unit.horse;
        Quest q = g.quests[0];
        int[] gains = new int[2];
        for (int i = 0; i < 2; i++) {
            int[][] effects = h.computeEffects(q);
            int expected = 0;
            for (int[] e : effects) {
                expected += Quest.statIndex[e[0]] != -1 ? e[1] : 0;
            }
            int before = IntStream.rangeClosed(2, 9).map(s -> h.stats[s]).sum();
            d.onGame(() -> g.vars.longs[0] = 1000000);
            follow(unit);
            d.select();
            assertEquals(64, d.task().id);
            d.choose(0);
            d.pick(q.slot);
            assertEquals(1000000 - q.cost, d.gold());
            gains[i] = IntStream.rangeClosed(2, 9).map(s -> h.stats[s]).sum() - before;
            assertEquals(expected, gains[i]);
        }
        assertTrue(gains[0] + " then " + gains[1], 0 < gains[1] && gains[1] < gains[0]);
        d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
    }

    @Test
    public void aSkillChosenInAHorsesDetailsTakesAFreeSlot() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        morning();
        Unit unit = horseUnits(g).get(0);
        Horse h = unit.horse;
        d.onGame(() -> {
            java.util.Arrays.fill(h.equippedSkills, -1);
            g.seenFlags[210] = 0;
        });
        Skill skill = java.util.Arrays.stream(g.skills).filter(s -> !h.hasSkill(s)).findFirst().get();
        follow(unit);
        d.select();
        d.choose(1);
        d.pick(skill.slot);
        assertEquals(skill.slot, h.equippedSkills[0]);
        assertEquals(2, skill.status);
        assertEquals(1, texts(d.updates(1), "学会了新的特技").size());
        d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
    }

    @Test
    public void aHorseSoldInItsDetailsIsPaidAndLeavesTheRanch() throws Exception
    {
        RanchDriver d = map();
        GameState g = d.g;
        morning();
        List<Unit> horses = horseUnits(g);
        Unit unit = horses.get(horses.size() - 1);
        Horse h = unit.horse;
        follow(unit);
        long gold = d.gold();
        d.select();
        d.choose(2);
        assertEquals(gold + h.salePrice(), d.gold());
        assertEquals(1, h.state);
        assertTrue(d.run.waitFor(() -> g.findUnit(h) == null, 10000));
    }

    /** A tap on the unit where the map last drew it. */
    private static void tap(Unit unit)
    {
        int[] at = new int[2];
        d.onGame(() -> {
            at[0] = unit.rows[0][5];
            at[1] = unit.rows[0][6] - 12;
        });
        d.run.tap(at[0], at[1]);
        d.run.frames(1);
    }

    /**
     * Follows a unit with the keys: an arrow stops following the last one, the cursor is put on the
     * unit (which selects it), SELECT follows it.
     */
    private static void follow(Unit unit)
    {
        // Where units overlap the first listed is picked: tried again as they walk apart.
        for (int i = 0; i < 20 && (i == 0 || RanchDriver.field(BattleScreen.class, d.map(), "selectedUnit") != unit); i++) {
            d.atMap();
            d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
            d.onGame(() -> {
                d.g.vars.values[4] = (int) unit.footX;
                d.g.vars.values[5] = (int) unit.footY - 12;
            });
            d.run.frames(1);
        }
        assertSame(unit, RanchDriver.field(BattleScreen.class, d.map(), "selectedUnit"));
        d.select();
        assertTrue(d.run.waitFor(() -> d.mode() == 0, 2000));
        d.atMap();
    }
}
