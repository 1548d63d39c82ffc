/*
 * Tests the ranch map's clock, its monthly and timed handling, the research, shop and hire menus,
 * the settings list and the store link. The tests share one game: each test sets fields on the
 * game thread through onGame, advances it with updates or frames, and then checks the record.
 * updates returns the ActionKey messages opened meanwhile, and texts and task search that list.
 * State changes must go through onGame before the updates that should see them. Tests that raise
 * the money or add a pending effect put it back at their end, because the next test inherits the
 * same game.
 */
package app.map;

import static app.map.RanchDriver.task;
import static app.map.RanchDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

import app.core.GameState;
import app.model.Building;
import app.model.Factor;
import app.model.Apprentice;
import app.model.Research;
import game.ai.Unit;
import game.ai.board.Card;

/**
 * Time on the ranch map of a new game, its settings and its store link: Main runs once,
 * from a save behind the licence check, to the map of a new game; each test sets the game record
 * (year, month, week, second, money, ...) on the game thread and lets the map run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTimeTest
{
    /**
     * Works with RanchDriver.stop in the AfterClass method, so every test's newGame lands on the
     * game this class keeps.
     */
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    @AfterClass
    public static void stop()
    {
        // Runs once after the last test, not after each one.
        RanchDriver.stop();
    }

    /** A timed effect that waits long: time then runs at 160 s a step (pendingCount > 0). */
    private static void slowClock(GameState g)
    {
        // The entry has no effects and a wait of 1000000, so it changes nothing while it sits in
        // pendingEvents; every caller clears pendingEvents afterwards so later work runs at the
        // fast step.
        g.addEvent(new int[0], 0, "", 1000000);
    }

    /**
     * Months run from 0 to 11, weeks from 0 to 3 and seconds from 0 to 86399, as the carry test
     * shows; call it only inside onGame.
     */
    private static void date(GameState g, int year, int month, int week, int second)
    {
        int[] v = g.vars.values;
        v[0] = year;
        v[1] = month;
        v[2] = week;
        v[3] = second;
    }

    @Test
    public void clockCarriesIntoWeekMonthAndYear() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        int[] v = g.vars.values;
        int[] played = new int[1];
        // The last second of week 3 of month 11 in year 0: one update must carry every field, from
        // second to year 1, and raise values[15] by exactly one.
        d.onGame(() -> {
            date(g, 0, 11, 3, 86399);
            played[0] = v[15];
        });
        d.updates(1);
        assertEquals(1, v[0]);
        assertEquals(0, v[1]);
        assertEquals(0, v[2]);
        assertTrue(v[3] < 86400);
        assertEquals(played[0] + 1, v[15]);
    }

    @Test
    public void clockRunsFastWhenIdleAndSlowWhileSomethingIsPending() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        int[] v = g.vars.values;
        // Two passes on the same game: the idle step of 1600 s first, then 160 s with a pending
        // effect.
        for (int step : new int[] { 1600, 160 }) {
            int[] start = new int[2];
            d.onGame(() -> {
                // Afternoon, every unit resting in its stall: idle unless a timed effect waits.
                date(g, 0, 4, 0, 14 * 3600);
                for (Object unit : g.units) {
                    ((Unit) unit).state = 7;
                }
                if (step == 160) {
                    slowClock(g);
                }
                // Taken on the game thread just before the updates, so the differences count only
                // the steps those updates ran.
                start[0] = v[3];
                start[1] = g.mapTicks;
            });
            d.updates(2);
            d.onGame(() -> {
                // The seconds must move in whole steps, and between one and four steps per map
                // tick; for example, 3 ticks at 160 s allow 480 to 1920 seconds.
                assertEquals(0, (v[3] - start[0]) % step);
                assertTrue((v[3] - start[0]) / step >= g.mapTicks - start[1]);
                assertTrue((v[3] - start[0]) / step <= 4 * (g.mapTicks - start[1]));
                // Drops the slow-clock entry, so the next pass or test starts idle.
                g.pendingEvents.removeAllElements();
            });
        }
    }

    @Test
    public void monthlyBillsAreCharged() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        long[] expected = new long[2];
        d.onGame(() -> {
            // One update from the last second of month 4 crosses into month 5, where the bills are
            // taken.
            date(g, 0, 4, 3, 86399);
            g.vars.values[6] &= ~0x80;
            g.vars.longs[0] = 5000000;
            // Read on the game thread before the month turns; with 5000000 in hand, costs of 30000
            // would leave 4970000.
            expected[1] = g.maintenanceCost() + g.upkeepCost();
            expected[0] = 5000000 - expected[1];
        });
        List<ActionKey> shown = d.updates(1);
        assertTrue(expected[1] > 0);
        assertEquals(expected[0], g.vars.longs[0]);
        // Exactly one message, naming the combined total in the game's currency format.
        assertEquals(1, texts(shown, "维修费 增长了" + GameScreen.formatYuan(expected[1])).size());
    }

    @Test
    public void lowFundsBringTheTemporaryIncomeOnce() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        BattleScreen map = g.mapScene;
        // The second round repeats the same setup to show that the income comes only once.
        for (int round = 0; round < 2; round++) {
            // The map counts its clock steps below 30000; at 80 the income comes, once a game.
            d.onGame(() -> {
                date(g, 1, 4, 0, 0);
                slowClock(g);
                g.vars.longs[0] = 20000;
                // Sets the map's private counter to 70, so ten updates bring it to 80.
                RanchDriver.field(BattleScreen.class, map, "lastPickSlot", 70);
            });
            List<ActionKey> shown = d.updates(10);
            // Round 0 adds 100000 to 20000, giving 120000; in round 1, with event 104 already
            // done, the money stays at 20000 and no message opens.
            assertEquals(round == 0 ? 120000 : 20000, g.vars.longs[0]);
            assertEquals(round == 0 ? 1 : 0, texts(shown, "临时收入 <co=000080>" + GameScreen.formatYuan(100000)).size());
            assertTrue(g.isDone(104));
        }
        d.onGame(() -> {
            // Puts back the fast clock and the money the later tests expect.
            g.pendingEvents.removeAllElements();
            g.vars.longs[0] = 5000000;
        });
    }

    @Test
    public void shopBoughtOutRestocksOnTheMonthOnceOpened() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Research carrot = g.researches[0];
        d.onGame(() -> {
            date(g, 0, 5, 3, 86399);
            g.vars.values[6] &= ~0x80;
            carrot.maxValue = 0;
            carrot.progress = 2;
        });
        List<ActionKey> shown = d.updates(1);
        // With the stock at 0 and bit 0x80 cleared, the month passes without a restock.
        assertEquals(0, carrot.maxValue);
        assertEquals(0, texts(shown, "商品已到货").size());
        // Opening the shop sets bit 0x80; each item bought is paid, leaves the stock and is owned.
        d.onGame(() -> carrot.maxValue = 2);
        long gold = d.gold();
        int owned = carrot.remaining;
        for (int i = 0; i < 2; i++) {
            d.menu(9);
            d.pick(carrot.slot);
        }
        assertEquals(0x80, g.vars.values[6] & 0x80);
        assertEquals(gold - 2 * carrot.price, d.gold());
        assertEquals(0, carrot.maxValue);
        assertEquals(owned + 2, carrot.remaining);
        // counter is expected to equal the two purchases.
        assertEquals(2, carrot.counter);
        d.onGame(() -> {
            // The end of the next month, now with the shop opened and progress at 2 again.
            date(g, 0, 6, 3, 86399);
            carrot.progress = 2;
        });
        shown = d.updates(3);
        // costs {3,2,...}: past day 2, odds 0 (always), 1 + random(values[62] + 3) arrive.
        assertTrue("stock " + carrot.maxValue, 1 <= carrot.maxValue && carrot.maxValue <= 3 + g.vars.values[62]);
        // Arrival resets progress to 0.
        assertEquals(0, carrot.progress);
        assertEquals(1, texts(shown, "商品已到货").size());
    }

    @Test
    public void researchChosenInTheMenuIsPaidAndEndsWithItsRewards() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Research shoes = g.researches[2];
        d.onGame(() -> g.vars.longs[0] = 5000000);
        d.menu(8);
        d.pick(shoes.slot);
        // Stage 2 marks the research under way; its first step cost is paid at once.
        assertEquals(2, shoes.stage);
        assertEquals(5000000 - shoes.steps[0], d.gold());
        // Three short of the duration, so three updates finish it.
        d.onGame(() -> shoes.progress = shoes.duration - 3);
        List<ActionKey> shown = d.updates(3);
        // This research finishes at stage 3, while the bloodline research below returns to stage
        // 1.
        assertEquals(3, shoes.stage);
        assertEquals(1, texts(shown, shoes.title + "</co>的研究结束").size());
        // Its reward {9,40} opens building 40, and a reward of type 9 sets flag 213.
        assertEquals(1, g.buildings[40].state);
        assertTrue(g.isDone(213));
    }

    @Test
    public void bloodlineResearchActivatesTheFirstInactiveBloodline() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Research blood = g.researches[3];
        // Bloodlines 0 and 1 are active from the start.
        Factor factor = g.factors[2];
        d.onGame(() -> g.vars.longs[0] = 5000000);
        d.menu(8);
        d.pick(blood.slot);
        assertEquals(2, blood.stage);
        // values[60] holds the slot of the bloodline being researched and returns to -1 when the
        // research ends.
        assertEquals(factor.slot, g.vars.values[60]);
        d.onGame(() -> blood.progress = blood.duration - 1);
        List<ActionKey> shown = d.updates(2);
        assertEquals(1, blood.stage);
        assertEquals(1, factor.level);
        assertEquals(-1, g.vars.values[60]);
        // Message id 81 carries the activated factor and the horse at its horseIndex.
        ActionKey told = task(shown, 81);
        assertNotNull(told);
        assertEquals(factor, told.factor);
        assertEquals(g.horses.elementAt(factor.horseIndex), told.horse);
    }

    @Test
    public void researchAndShopRefuseWithoutTheMoney() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Research blood = g.researches[3];
        Research carrot = g.researches[0];
        // Captured before the attempts, so the checks below show that a refusal changes nothing.
        int[] before = { blood.stage, g.vars.values[60], carrot.remaining };
        d.onGame(() -> {
            carrot.maxValue = 2;
            g.vars.longs[0] = 1000;
        });
        // Research is in menu 8 and the shop in menu 9; each attempt must be refused, and atMap
        // closes the refusal.
        for (Research r : new Research[] { blood, carrot }) {
            d.menu(r == blood ? 8 : 9);
            d.pick(r.slot);
            assertEquals("资金不足", d.shown());
            d.atMap();
        }
        assertEquals(1000, d.gold());
        assertEquals(before[0], blood.stage);
        assertEquals(before[1], g.vars.values[60]);
        assertEquals(2, carrot.maxValue);
        assertEquals(before[2], carrot.remaining);
        // Restores the money for the tests that follow.
        d.onGame(() -> g.vars.longs[0] = 5000000);
    }

    @Test
    public void aCharacterHiredInTheMenuWalksOutAsStaff() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Apprentice hired = g.characters[2];
        d.onGame(() -> {
            // Ten in the morning of year 1, on the slow clock while the staff unit appears.
            date(g, 1, 4, 0, 10 * 3600);
            slowClock(g);
        });
        d.menu(6);
        d.pick(hired.slot);
        // Status 2 marks the character as hired.
        assertEquals(2, hired.status);
        Unit[] staff = new Unit[1];
        // The lambda stores the found unit, so the walk check below can follow it.
        assertTrue(d.run.waitFor(() -> (staff[0] = staffUnit(g, hired)) != null, 5000));
        float[] from = { staff[0].footX, staff[0].footY };
        // It wanders off at odds of 1 in 150 a frame, so the wait is counted in frames: the clock is
        // held at ten meanwhile, and the messages the map opens (the race month's) are closed as they come.
        assertTrue(d.run.waitFrames(() -> {
            g.vars.values[3] = 10 * 3600;
            if (d.run.top() instanceof ActionKey) {
                d.select();
            }
            // Passes only once the unit is on screen and its feet have left the spot recorded at
            // first sight.
            return staff[0].isVisible() && (staff[0].footX != from[0] || staff[0].footY != from[1]);
        }, 3000));
        // Let go again: the unit leaves, and the clock may run fast again.
        d.onGame(() -> {
            // Status 1 lets the character go; the slow-clock entry is dropped at the same time.
            hired.setStatus(1);
            g.pendingEvents.removeAllElements();
        });
        assertTrue(d.run.waitFor(() -> !g.units.contains(staff[0]), 5000));
    }

    /**
     * Looks only in group 0, and checks each unit through its apprentice; it returns null until
     * the unit exists, which keeps waitFor polling.
     */
    private static Unit staffUnit(GameState g, Apprentice c)
    {
        for (Object u : g.unitGroups[0].toArray()) {
            if (((Unit) u).apprentice() == c) {
                return (Unit) u;
            }
        }
        return null;
    }

    @Test
    public void settingsStepThroughTheMenuAndTheEffectPlaysAtTheNewLevel() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        // A level of 5 is taken as 0, so one step never goes past 5; for example, 5 becomes 0, and
        // stepping gives 1.
        int effects = g.config.values[4] == 5 ? 0 : g.config.values[4];
        d.onGame(() -> g.config.values[4] = effects);
        d.menu(11);
        // The list stays open on the entry chosen, with its value stepped: effects, "$", layered drawing.
        d.choose(1);
        assertEquals(effects + 1, g.config.values[4]);
        // Reads the list's private options array; entry 1 is the effects label, with its new
        // level.
        assertEquals("音效 " + (effects + 1), ((String[]) RanchDriver.field(ActionKey.class, d.task(), "options"))[1]);
        List<ShadowSoundPool.Playback> played = d.played(8);
        // Volume is level times 51 over 255: level 1 plays at 0.2, and level 5 at 1.0.
        assertEquals((effects + 1) * 51 / 255f, played.get(played.size() - 1).leftVolume, 0.001);
        d.choose(1);
        // After the second choice on entry 1, 12345 is formatted as "$123".
        assertEquals("$123", GameScreen.formatYuan(12345));
        d.choose(5);
        assertEquals(1, g.vars.values[10]);
        d.choose(0);
        d.choose(-5);
        d.command(2);
        // After the later choices and closing with command 2, values[10] and config.values[17] are
        // both back to 0.
        assertEquals(0, g.vars.values[10]);
        assertEquals(0, g.config.values[17]);
    }

    @Test
    public void theInfoPanelsReviewOpensTheStorePage() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        // Started activities are recorded by the instrumentation the Activity holds: this test's.
        Activity main = d.run.main;
        RanchDriver.field(Activity.class, main, "mInstrumentation", ActivityThread.currentActivityThread().getInstrumentation());
        ShadowActivity started = shadowOf(main);
        // Closed with back, the info panel opens nothing.
        d.atMap();
        d.command(4);
        // Command 4 opens task 2, the info panel.
        assertEquals(2, d.task().id);
        d.command(2);
        d.run.frames(5);
        assertNull(started.getNextStartedActivity());
        d.atMap();
        d.command(4);
        d.choose(0);
        // Choosing entry 0 starts the store activity; the wait allows up to 2 s for it to be
        // recorded.
        d.run.waitFor(() -> started.peekNextStartedActivity() != null, 2000);
        Intent store = started.getNextStartedActivity();
        assertNotNull(store);
        String pkg = main.getPackageName();
        // The id is the package name less its last character; for example, a package "a.bX" gives
        // "id=a.b".
        assertEquals("market://details?id=" + pkg.substring(0, pkg.length() - 1), store.getDataString());
    }

    @Test
    public void timedEffectsCardsAndDelayedActionsFire() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        game.ai.Card card = new game.ai.Card();
        d.onGame(() -> {
            g.vars.longs[0] = 5000000;
            // Money 5000000, plus 5000 from this effect and 7000 from the card's effect, must come
            // to 5012000.
            g.addEvent(new int[] { 0, 5000 }, 0, "到期了", 2);
            card.hour = -1;
            card.delay = 1;
            card.posX = 7;
            card.posY = 9;
            card.effects = new int[][] { { 0, 7000 } };
            g.cards.addElement(card);
            // The delayed action at index values[42] of actionSources is expected to open task 57
            // and set values[42] to -1.
            g.actionSources = new Object[] { Integer.valueOf(57) };
            g.vars.values[42] = 0;
            g.vars.values[43] = 0;
            g.vars.values[44] = 2;
        });
        List<ActionKey> shown = d.updates(3);
        assertEquals(1, texts(shown, "到期了").size());
        assertEquals(5012000, g.vars.longs[0]);
        assertFalse(g.cards.contains(card));
        // The fired card's position is copied into values[8] and values[9].
        assertEquals(7, g.vars.values[8]);
        assertEquals(9, g.vars.values[9]);
        assertNotNull(task(shown, 57));
        assertEquals(-1, g.vars.values[42]);
    }

    @Test
    public void gatesOpenAtAQuarterPastWhenNoOneStandsInThem() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        assertTrue(g.map.slotLists[70].size() > 0);
        // The first gate on the map, its tile position, and a tile at the corner of the land taken
        // as "away".
        Card gate = (Card) g.map.slotLists[70].firstElement();
        int[] gatePos = gate.tile.position();
        int[] away = g.map.tiles[g.map.minRow][g.map.minCol].position();
        int[] at = new int[1];
        for (int[] pos : new int[][] { gatePos, away }) {
            d.onGame(() -> {
                // From 9:58 (or 10:58): past the hour, then past a quarter past.
                date(g, 0, 4, 1, (9 + at[0]++) * 3600 + 58 * 60);
                slowClock(g);
                // Closed before each pass; every unit is then placed on the tested spot.
                gate.setState(0);
                for (Object unit : g.units) {
                    ((Unit) unit).placeAt(pos[0], pos[1], 0);
                }
            });
            d.updates(8);
            // The gate opens (state 1) only when the units stand away from it.
            assertEquals(pos == away ? 1 : 0, gate.state);
            d.onGame(() -> g.pendingEvents.removeAllElements());
        }
    }

    @Test
    public void entriesUnlockWhenTheirRequirementsHold() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        // Building 31 needs money of 2000000.
        Building lab = g.buildings[31];
        d.onGame(() -> {
            // Money of 1000000, below the 2000000 needed; scanDelay 0 lets the scan run on the
            // next update.
            g.vars.longs[0] = 1000000;
            lab.state = 0;
            g.scanDelay = 0;
        });
        d.updates(2);
        // While the requirement is unmet, isReady stays true; once it holds, the scan clears it
        // and sets selected.
        assertTrue(lab.isReady());
        d.onGame(() -> {
            g.vars.longs[0] = 3000000;
            g.scanDelay = 0;
        });
        d.updates(2);
        assertFalse(lab.isReady());
        assertTrue(lab.selected);
    }

    @Test
    public void eventOfAMonthHappensWhenTheMonthComes() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        // Event 103 needs March of the first year; the scan passes it in February.
        d.onGame(() -> {
            // The end of month 0 turns into month 1, February, so event 103 is not yet due.
            date(g, 0, 0, 3, 86399);
            // Clears the seen flag, so isDone(103) depends only on this scan.
            g.seenFlags[103] = 0;
            g.scanDelay = 0;
        });
        d.updates(3);
        assertFalse(g.isDone(103));
        d.onGame(() -> {
            // The end of month 1 turns into month 2, March, when event 103 fires.
            date(g, 0, 1, 3, 86399);
            g.scanDelay = 0;
        });
        List<ActionKey> shown = d.updates(3);
        assertTrue(g.isDone(103));
        assertEquals(1, texts(shown, "到了比赛的月份").size());
    }

    @Test
    public void theRanchEndsInItsSixteenthYear() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        int[] v = g.vars.values;
        d.onGame(() -> {
            // Year index 15 is the sixteenth year; values[12] at 0 lets the ending run.
            date(g, 15, 2, 3, 86000);
            slowClock(g);
            v[12] = 0;
        });
        List<ActionKey> shown = d.updates(2);
        assertEquals(1, v[12]);
        assertNotNull(task(shown, 14));
        assertEquals(1, texts(shown, g.vars.texts[0]).size());
        // Saved in store slot 3: its summary date in the system record.
        assertEquals(150203, g.saveData.values[8]);
        d.onGame(() -> date(g, 15, 2, 3, 86000));
        // With values[12] already 1, the same date must not open task 14 again.
        shown = d.updates(3);
        assertNull(task(shown, 14));
        d.onGame(() -> {
            g.pendingEvents.removeAllElements();
            // Resets the date, values[11] and the pending list, so the game left behind is
            // ordinary for later tests.
            date(g, 1, 4, 0, 0);
            v[11] = 0;
        });
    }

}
