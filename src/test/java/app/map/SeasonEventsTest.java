/*
 * Tests of time-driven events on a saved ranch map, all run against one game that saved() builds
 * on first use and the static driver d keeps for the whole class. Each test changes the game
 * record inside d.onGame, mostly through date(), which puts the clock a few seconds before an hour
 * or a due time. It then advances the map with d.updates(n) and checks the returned ActionKey
 * list, the horses and the game variables. Because state carries over between tests, most tests
 * end by clearing g.pendingEvents so nothing they queued fires later.
 */
package app.map;

import static app.map.RanchDriver.task;
import static app.map.RanchDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.core.ScheduledEvent;
import app.model.Chapter;
import app.model.Horse;
import app.model.Trainee;
import game.ai.Unit;

/**
 * Horses, races and their events as time passes on the map of a saved game: Main runs once, from a
 * save behind the licence check, to the map; the game is saved to its slot and loaded back as the
 * program continues a game; then each test sets the game record and lets the map run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeasonEventsTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    /**
     * Static, so every test method shares one driver and one game; it stays null until the first
     * call to saved(), and RanchDriver.stop() ends it after the class.
     */
    private static RanchDriver d;

    /** The map of the saved game. */
    private static GameState saved() throws Exception
    {
        // Only the first test to run builds the game; later tests reuse it as the previous test
        // left it, and JUnit fixes no test order, so each test sets whatever values it checks.
        if (d == null) {
            d = RanchDriver.newGame();
            GameState g = d.g;
            // A save and load round trip: 2 is written into values[0] before saveState and
            // overwritten with 0 afterwards, so only a successful loadState(3) can bring the 2
            // back, and the check after two updates shows the map runs on the loaded record.
            d.onGame(() -> {
                g.vars.values[0] = 2;
                g.saveState();
                g.vars.values[0] = 0;
                assertTrue(g.loadState(3));
            });
            d.updates(2);
            assertEquals(2, g.vars.values[0]);
        }
        return d.g;
    }

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    /**
     * Callers pass the second as seconds from midnight: 14 * 3600 - 10 is ten seconds before
     * 14:00, so one update crosses the hour, and 86399 is the last second of a day.
     */
    private static void date(GameState g, int month, int week, int second)
    {
        int[] v = g.vars.values;
        v[1] = month;
        v[2] = week;
        v[3] = second;
        // A timed effect that waits long keeps the clock at 160 s a step.
        g.pendingEvents.removeAllElements();
        g.addEvent(new int[0], 0, "", 1000000);
        // No visitors walk in meanwhile.
        v[41] = 1000000;
    }

    /**
     * The cast assumes every element of g.horses is a Horse; the index is the position in that
     * vector, not the horse's slot.
     */
    private static Horse horse(GameState g, int i)
    {
        return (Horse) g.horses.elementAt(i);
    }

    @Test
    public void injuredHorseRecoversOnTheHour() throws Exception
    {
        GameState g = saved();
        Horse h = horse(g, 0);
        d.onGame(() -> {
            date(g, 4, 1, 14 * 3600 - 10);
            h.applyEvent(1);
            h.stats[12] = 1;
            h.staminaRating = 0.99F;
        });
        // One update crosses 14:00; task 69 must then name this horse, with its condition and
        // stats[12] both back at 0.
        List<ActionKey> shown = d.updates(1);
        ActionKey recovered = task(shown, 69);
        assertNotNull(recovered);
        assertSame(h, recovered.target);
        assertEquals(0, h.condition);
        assertEquals(0, h.stats[12]);
    }

    @Test
    public void aRacehorseOutOfConditionIsNewsWhenOneOClockComes() throws Exception
    {
        GameState g = saved();
        Horse h = horse(g, 0);
        d.onGame(() -> {
            date(g, 4, 1, 13 * 3600 - 10);
            // The flag is cleared first so that isDone(169) afterwards can only come from this
            // update.
            g.seenFlags[169] = 0;
            h.setState(2);
            h.condition = 2;
        });
        d.updates(1);
        assertTrue(g.isDone(169));
    }

    @Test
    public void fatigueAtItsCapBringsTheNextCondition() throws Exception
    {
        GameState g = saved();
        Horse h = horse(g, 1);
        int[] rank = new int[1];
        d.onGame(() -> {
            date(g, 4, 1, 9 * 3600 - 10);
            h.condition = 0;
            // One below the cap, so a single hour's growth reaches it; the check after the update
            // asks for exactly getCap(1), so the growth must stop at the cap.
            h.stats[1] = h.getCap(1) - 1;
            h.speedRating = -0.99F;
            // Out on the map (no stall held), fatigue grows by 5/24 an hour.
            Unit u = g.findUnit(h);
            assertNotNull(u);
            u.home = null;
            // nextCondition() is read before the update to know the expected branch: 3 means task
            // 68 with the horse in state 4, any other value means task 67 with that value as the
            // new condition.
            rank[0] = h.nextCondition();
        });
        List<ActionKey> shown = d.updates(1);
        assertEquals(h.getCap(1), h.stats[1]);
        if (rank[0] == 3) {
            assertSame(h, task(shown, 68).target);
            assertEquals(4, h.state);
        } else {
            assertSame(h, task(shown, 67).target);
            assertEquals(rank[0], h.condition);
        }
    }

    @Test
    public void horsesAgeWithTheYear() throws Exception
    {
        GameState g = saved();
        int[] ages = new int[g.horses.size()];
        int[][] stats = new int[g.horses.size()][];
        int[] year = new int[1];
        d.onGame(() -> {
            // The last second of week 3 of month 11, so four updates turn the year, and values[0]
            // must rise by exactly one.
            date(g, 11, 3, 86399);
            year[0] = g.vars.values[0];
            // The snapshot is taken on the game side before the year turns; clone keeps the saved
            // stats apart from the horse's own array.
            for (int i = 0; i < ages.length; i++) {
                ages[i] = horse(g, i).age;
                stats[i] = horse(g, i).stats.clone();
            }
        });
        List<ActionKey> shown = d.updates(4);
        assertEquals(year[0] + 1, g.vars.values[0]);
        assertEquals(1, texts(shown, "马的年龄增长了").size());
        for (int i = 0; i < ages.length; i++) {
            Horse h = horse(g, i);
            // Only horses in state 2 or 3 age; any other keeps its age, while the shared ageing
            // message must appear exactly once.
            boolean owned = h.state == 2 || h.state == 3;
            assertEquals(h.name, owned ? ages[i] + 1 : ages[i], h.age);
            if (h.state == 2 && h.age == 3) {
                for (int k : Horse.trainIndexesA) {
                    // Each stat in Horse.trainIndexesA is cut to 70% with integer division, e.g.
                    // 455 * 70 / 100 = 318.
                    assertEquals(stats[i][k] * 70 / 100, h.stats[k]);
                }
                assertEquals(1, texts(shown, h.name + "</co>变为三岁马").size());
            }
        }
    }

    @Test
    public void aMatingBookedInTheMenuBringsAFoalThatGrowsUpOnce() throws Exception
    {
        GameState g = saved();
        Horse dam = horse(g, 2);
        int count = g.horses.size();
        d.onGame(() -> date(g, 4, 1, 10 * 3600));
        d.menu(7);
        // One pick carries both choices as dam.slot * 100 + bloodline slot, e.g. a dam in slot 2
        // with bloodline slot 0 gives 200.
        d.pick(dam.slot * 100 + g.factors[0].slot);
        // The booking: dam, bloodline, progress, a month of game time, not announced; the dam leaves.
        int[] row = (int[]) g.pendingHorses.lastElement();
        assertEquals(dam.slot, row[0]);
        assertEquals(g.factors[0].slot, row[1]);
        // 345600 seconds is four times 86400.
        assertEquals(345600, row[3]);
        assertEquals(0, row[4]);
        assertTrue(dam.matingBooked);
        assertNull(g.findUnit(dam));
        d.onGame(() -> {
            // Setting progress equal to the total makes the birth due at once instead of after the
            // booked time.
            row[2] = row[3];
            g.vars.values[31] = 0;
        });
        // Forty-one updates let the birth come due; task 56 must name the dam and the bloodline,
        // and the foal is appended at index count.
        List<ActionKey> shown = d.updates(41);
        ActionKey told = task(shown, 56);
        assertSame(dam, told.horse);
        assertSame(g.factors[0], told.factor);
        assertEquals(count + 1, g.horses.size());
        Horse foal = horse(g, count);
        assertTrue(foal.isFoal);
        assertFalse(dam.matingBooked);
        assertFalse(g.pendingHorses.contains(row));
        // Which single message is expected depends on the foal's dam: when it is in state 2 the
        // message names the dam, otherwise it names the foal.
        assertEquals(1, texts(shown, foal.getDam() != null && foal.getDam().state == 2
            ? dam.name + "</co>和幼马一起回来了" : foal.name + "</co>过来了").size());
        // Grown, the foal is told of in task 57; closing it lets the foal grow up, and it is told once.
        d.onGame(() -> {
            // The timer at its limit makes the foal due to grow now; the value 50000 gives 50000 *
            // 3 / 100 = 1500, already a whole hundred, for the check below.
            foal.ageTimer = foal.ageLimit;
            foal.value = 50000;
            g.vars.values[33] = 0;
        });
        // Polls for up to 10000 ms until task 57 is on top; select() then closes it, which is what
        // lets the foal grow up.
        assertTrue(d.run.waitFor(() -> d.run.top() instanceof ActionKey && d.task().id == 57, 10000));
        assertSame(foal, d.task().horse);
        d.select();
        assertFalse(foal.isFoal);
        assertEquals(1, foal.age);
        // Grown up, it is worth 3% of its value as a foal, rounded down to 100.
        assertEquals(1500, foal.value);
        // With values[33] cleared again, three more updates must not bring task 57 back, so the
        // foal is told of only once.
        d.onGame(() -> g.vars.values[33] = 0);
        assertNull(task(d.updates(3), 57));
    }

    @Test
    public void aHorseEnteredInTheMenuRunsOnRaceDayAndTheResultIsTakenIn() throws Exception
    {
        GameState g = saved();
        Trainee race = g.trainees[0];
        Horse h = horse(g, 0);
        // A strong horse wins; one without stats loses to its own rider, who runs in the field too.
        for (int stat : new int[] { 30000, 0 }) {
            int wins = h.raceWins[race.slot];
            d.onGame(() -> {
                date(g, 4, 1, 10 * 3600);
                race.counter = 0;
                // Both set to -1 so the menu starts with no race entered; after the picks
                // values[19] holds the race's slot.
                g.vars.values[18] = g.vars.values[19] = -1;
                for (int i = 2; i <= 5; i++) {
                    h.stats[i] = stat;
                }
            });
            d.menu(10);
            // Entry opens at step 2; the first pick chooses the race by slot, the second the horse
            // as h.slot * 100, which leaves rider 0 in playerSlots[0][1].
            assertEquals(2, d.task().step);
            d.pick(race.slot);
            d.pick(h.slot * 100);
            assertEquals(race.slot, g.vars.values[19]);
            assertEquals(h.slot, g.playerSlots[0][0]);
            assertEquals(0, g.playerSlots[0][1]);
            // While one race is entered, race entry lists none.
            d.menu(10);
            // The task's model is the int array of races open for entry, empty while one is
            // entered.
            assertEquals(0, ((int[]) d.task().model).length);
            d.command(2);
            // Week 0 of the race's month (cooldowns[0]) at 08:00; task 51 for this race must then
            // appear and is accepted by select().
            d.onGame(() -> date(g, race.cooldowns[0], 0, 8 * 3600));
            assertTrue(d.run.waitFor(() -> d.run.top() instanceof ActionKey && d.task().id == 51, 10000));
            assertSame(race, d.task().trainee);
            long gold = d.gold();
            d.select();
            // After six updates values[18] is back at -1 and strs[1] is empty, the signs that the
            // result was taken in; the prize is read as the gold difference.
            List<ActionKey> shown = d.updates(6);
            assertEquals(-1, g.vars.values[18]);
            assertEquals("", g.vars.strs[1]);
            int prize = (int) (d.gold() - gold);
            if (stat > 0) {
                assertEquals(wins + 1, h.raceWins[race.slot]);
                // A winner gets exactly scaledValue(0, 0); a loser's prize must be below it and at
                // least scaledValue(0, 11).
                assertEquals(race.scaledValue(0, 0), prize);
                assertEquals(1, texts(shown, h.name + "赢得了比赛").size());
            } else {
                assertEquals(wins, h.raceWins[race.slot]);
                assertTrue("prize " + prize, prize < race.scaledValue(0, 0) && prize >= race.scaledValue(0, 11));
            }
            // The race that ran is listed again only for next year's running.
            d.menu(10);
            for (int open : (int[]) d.task().model) {
                assertTrue(open != race.slot);
            }
            d.command(2);
        }
    }

    @Test
    public void raceDayWithoutAHorseOrARiderIsCancelled() throws Exception
    {
        GameState g = saved();
        Trainee race = g.trainees[1];
        // Horse 4 is not the ranch's; character 6 is not hired and may not ride unhired.
        int[][][] pairs = { { { 4, 0 } }, { { 2, 6 } } };
        String[] reasons = { "由于没有登录竞赛马，因此出场被取消", "由于没有登录骑手，因此出场被取消" };
        for (int i = 0; i < 2; i++) {
            int[][] entry = pairs[i];
            d.onGame(() -> {
                // beginSession runs again for each pass so the second pass does not start from the
                // first pass's cancelled session.
                race.beginSession();
                g.vars.values[18] = -1;
                g.playerSlots = entry;
                date(g, race.cooldowns[0], 0, 8 * 3600);
            });
            List<ActionKey> shown = d.updates(1);
            assertNull(task(shown, 51));
            assertEquals(1, texts(shown, reasons[i]).size());
            assertEquals(0, g.playerSlots.length);
            assertEquals(-1, entry[0][0]);
        }
        // Pending events are cleared so none queued here carry into a later test on the shared
        // game.
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }

    @Test
    public void visitorsAndTheVanArriveOneGroupAStep() throws Exception
    {
        GameState g = saved();
        // Two groups due at 11:00, 100 seconds after the set time: kind 0 with character index 4,
        // kind 1 with 4 and 5; the sizes of unitGroups 3 and 4 are kept to count what arrives.
        ScheduledEvent walkers = new ScheduledEvent();
        ScheduledEvent van = new ScheduledEvent();
        int[] units = new int[2];
        d.onGame(() -> {
            date(g, 4, 1, 11 * 3600 - 100);
            walkers.kind = 0;
            walkers.time = 11 * 3600;
            walkers.indices = new Vector(java.util.Arrays.asList(4));
            van.kind = 1;
            van.time = 11 * 3600;
            van.indices = new Vector(java.util.Arrays.asList(4, 5));
            g.pendingGroups.addElement(walkers);
            g.pendingGroups.addElement(van);
            units[0] = g.unitGroups[3].size();
            units[1] = g.unitGroups[4].size();
        });
        d.updates(1);
        d.onGame(() -> {
            // After one update only the van's unit has joined, although the walking group is
            // already marked fired.
            assertTrue(walkers.fired);
            // The last fired group comes first: the van, carrying characters 4 and 5.
            assertEquals(units[1] + 1, g.unitGroups[4].size());
            Unit car = (Unit) g.unitGroups[4].lastElement();
            // The mission holds the slots of characters 4 and 5, in that order.
            assertEquals(new Vector(java.util.Arrays.asList(g.characters[4].slot, g.characters[5].slot)), car.mission);
        });
        // Two more updates bring the walking group in and remove it from pendingGroups, one group
        // a step.
        d.updates(2);
        assertFalse(g.pendingGroups.contains(walkers));
        assertEquals(units[0] + 1, g.unitGroups[3].size());
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }

    @Test
    public void raceResultIsTakenInOnReturn() throws Exception
    {
        GameState g = saved();
        Trainee race = g.trainees[2];
        Horse h = horse(g, 0);
        int[] before = new int[4];
        d.onGame(() -> {
            // A race already run is staged: values[21] names it, values[18] is 0 and strs[1] lists
            // the horse and its gain; score 0 makes this its first win.
            date(g, 5, 1, 12 * 3600);
            race.score = 0;
            race.currentRow = 0;
            g.playerSlots = new int[][] { { 0, 0 } };
            g.vars.values[21] = race.slot;
            g.vars.values[61] = 0;
            g.vars.values[48] = 0;
            g.vars.values[29] = 0;
            g.vars.values[18] = 0;
            g.vars.strs[1] = "0,5";
            before[0] = g.vars.values[17];
            // Kept before the update: medals in values[17], the remaining count of the research in
            // the first table row, and the sum of stats 2 to 5.
            before[1] = g.researches[race.table[0][0]].remaining;
            before[2] = h.stats[2] + h.stats[3] + h.stats[4] + h.stats[5];
        });
        List<ActionKey> shown = d.updates(6);
        assertEquals(-1, g.vars.values[18]);
        assertEquals(-1, g.vars.values[21]);
        assertEquals("", g.vars.strs[1]);
        assertEquals(1, race.score);
        // A first win: the medals (energy) and the side prize of its table.
        assertEquals(before[0] + race.energy, g.vars.values[17]);
        assertEquals(before[1] + race.table[0][1], g.researches[race.table[0][0]].remaining);
        assertEquals(1, texts(shown, "副奖『<co=0000C8>马奖牌</co>』" + race.energy + "枚获得").size());
        // strs[1] "0,5": horse 0 gains 5 to 9 in one of the stats 2-5 (a third at its cap).
        assertEquals(1, texts(shown, h.name + "</co>的").size());
        int gain = h.stats[2] + h.stats[3] + h.stats[4] + h.stats[5] - before[2];
        // The sum may rise by less than 5 when the chosen stat is near its cap, hence the range 1
        // to 9.
        assertTrue("gain " + gain, 1 <= gain && gain <= 9);
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }

    @Test
    public void autumnTripleCrownGoesToTheBestHorse() throws Exception
    {
        GameState g = saved();
        Chapter crown = g.chapters[0];
        Horse h = horse(g, 1);
        long[] before = new long[2];
        d.onGame(() -> {
            // Month 10, week 1 at 08:14, with only chapter 0 started and values[73] set to 1.
            date(g, 10, 1, 8 * 3600 + 14 * 60);
            for (int i = 0; i < g.chapters.length; i++) {
                g.chapters[i].started = i == 0;
            }
            g.vars.values[73] = 1;
            for (Trainee race : crown.courses) {
                // The horse wins every course of the chapter and lacks its title; afterwards it
                // must hold the title, its earnings must rise by the prize, and the chapter must
                // close with values[73] back at 0.
                h.raceWins[race.slot] = 1;
            }
            h.titleFlags[crown.slot] = false;
            before[0] = h.earnings;
            before[1] = g.vars.longs[0];
            g.seenFlags[250] = 0;
        });
        List<ActionKey> shown = d.updates(2);
        assertTrue(h.titleFlags[crown.slot]);
        assertEquals(before[0] + crown.prize, h.earnings);
        assertTrue(g.isDone(250));
        // The prize (log 267) and the chapter's rewards {0,5000000}.
        assertEquals(before[1] + crown.prize + 5000000, g.vars.longs[0]);
        assertFalse(crown.started);
        assertEquals(0, g.vars.values[73]);
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }

    @Test
    public void tripleCrownsOpenInMarchForEligibleHorses() throws Exception
    {
        GameState g = saved();
        // Two passes: grade 6 for horse 0 first, then grade 1 so no horse qualifies; chapters and
        // flags 245 to 258 are reset at the start of each pass.
        for (int eligible = 1; eligible >= 0; eligible--) {
            int grade = eligible == 1 ? 6 : 1;
            d.onGame(() -> {
                date(g, 2, 1, 10 * 3600 - 10);
                // Only horse 0 may run: a three-year-old of grade 6 (both first races: GIII, age 3).
                for (int i = 0; i < g.horses.size(); i++) {
                    Horse h = horse(g, i);
                    h.grade = i == 0 ? grade : 1;
                    h.age = 3;
                    h.isFoal = false;
                    java.util.Arrays.fill(h.titleFlags, false);
                }
                for (Chapter c : g.chapters) {
                    c.started = false;
                }
                for (int id = 245; id <= 258; id++) {
                    g.seenFlags[id] = 0;
                }
            });
            d.updates(1);
            if (eligible == 1) {
                assertTrue(g.isDone(246));
                assertTrue(g.isDone(258));
                assertTrue(g.chapters[0].started && g.chapters[1].started);
            } else {
                // With nobody eligible, flag 245 is set but not 246, and no chapter needs to
                // start.
                assertTrue(g.isDone(245));
                assertFalse(g.isDone(246));
            }
        }
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }

    @Test
    public void tripleCrownWithoutWinsIsOnlyReported() throws Exception
    {
        GameState g = saved();
        // Only chapter 1 is started and no horse has a win on its courses: flag 248 must be set
        // and flag 250, the award event, must not.
        Chapter crown = g.chapters[1];
        d.onGame(() -> {
            date(g, 10, 1, 8 * 3600 + 14 * 60);
            for (int i = 0; i < g.chapters.length; i++) {
                g.chapters[i].started = i == 1;
            }
            g.vars.values[73] = 1;
            for (int i = 0; i < g.horses.size(); i++) {
                for (Trainee race : crown.courses) {
                    horse(g, i).raceWins[race.slot] = 0;
                }
            }
            g.seenFlags[248] = 0;
            g.seenFlags[250] = 0;
        });
        d.updates(2);
        assertTrue(g.isDone(248));
        assertFalse(g.isDone(250));
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }

    @Test
    public void threeYearOldsAreNewsOnTheFirstMorning() throws Exception
    {
        GameState g = saved();
        Horse h = horse(g, 0);
        d.onGame(() -> {
            // Horse 0 is made three and every other horse five, so only one horse is named in the
            // morning message.
            date(g, 0, 0, 6 * 3600 - 10);
            g.seenFlags[215] = 0;
            for (int i = 0; i < g.horses.size(); i++) {
                horse(g, i).age = i == 0 ? 3 : 5;
            }
        });
        List<ActionKey> shown = d.updates(1);
        assertEquals(1, texts(shown, h.name + "已经3岁了").size());
        // The same morning again without clearing flag 215 must produce no message, so the news is
        // given once.
        d.onGame(() -> date(g, 0, 0, 6 * 3600 - 10));
        shown = d.updates(1);
        assertEquals(0, texts(shown, "已经3岁了").size());
        d.onGame(() -> g.pendingEvents.removeAllElements());
    }
}
