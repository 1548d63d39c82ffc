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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.core.GameState;
import app.model.Building;
import app.model.Factor;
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
public class TimeJobsTest
{
	@AfterClass
	public static void stop()
	{
		RanchDriver.stop();
	}

	/** A timed effect that waits long: time then runs at 160 s a step (pendingCount > 0). */
	private static void slowClock(GameState g)
	{
		g.addEvent(new int[0], 0, "", 1000000);
	}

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
				start[0] = v[3];
				start[1] = g.mapTicks;
			});
			d.updates(2);
			d.onGame(() -> {
				assertEquals(0, (v[3] - start[0]) % step);
				assertTrue((v[3] - start[0]) / step >= g.mapTicks - start[1]);
				assertTrue((v[3] - start[0]) / step <= 4 * (g.mapTicks - start[1]));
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
			date(g, 0, 4, 3, 86399);
			g.vars.values[6] &= ~0x80;
			g.vars.longs[0] = 5000000;
			expected[1] = g.maintenanceCost() + g.upkeepCost();
			expected[0] = 5000000 - expected[1];
		});
		List<ActionKey> shown = d.updates(1);
		assertTrue(expected[1] > 0);
		assertEquals(expected[0], g.vars.longs[0]);
		assertEquals(1, texts(shown, "维修费 增长了" + GameScreen.formatYuan(expected[1])).size());
	}

	@Test
	public void lowFundsBringTheTemporaryIncomeOnce() throws Exception
	{
		RanchDriver d = RanchDriver.newGame();
		GameState g = d.g;
		BattleScreen map = g.mapScene;
		for (int round = 0; round < 2; round++) {
			// The map counts its clock steps below 30000; at 80 the income comes, once a game.
			d.onGame(() -> {
				date(g, 1, 4, 0, 0);
				slowClock(g);
				g.vars.longs[0] = 20000;
				RanchDriver.field(BattleScreen.class, map, "lastPickSlot", 70);
			});
			List<ActionKey> shown = d.updates(10);
			assertEquals(round == 0 ? 120000 : 20000, g.vars.longs[0]);
			assertEquals(round == 0 ? 1 : 0, texts(shown, "临时收入 <co=000080>" + GameScreen.formatYuan(100000)).size());
			assertTrue(g.isDone(104));
		}
		d.onGame(() -> {
			g.pendingEvents.removeAllElements();
			g.vars.longs[0] = 5000000;
		});
	}

	@Test
	public void shopRestocksOnTheMonthWithBit0x80() throws Exception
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
		assertEquals(0, carrot.maxValue);
		assertEquals(0, texts(shown, "商品已到货").size());
		d.onGame(() -> {
			date(g, 0, 6, 3, 86399);
			g.vars.values[6] |= 0x80;
			carrot.progress = 2;
		});
		shown = d.updates(3);
		// costs {3,2,...}: past day 2, odds 0 (always), 1 + random(values[62] + 3) arrive.
		assertTrue("stock " + carrot.maxValue, 1 <= carrot.maxValue && carrot.maxValue <= 3 + g.vars.values[62]);
		assertEquals(0, carrot.progress);
		assertEquals(1, texts(shown, "商品已到货").size());
	}

	@Test
	public void researchFinishesWithItsRewards() throws Exception
	{
		RanchDriver d = RanchDriver.newGame();
		GameState g = d.g;
		Research shoes = g.researches[2];
		d.onGame(() -> {
			shoes.setStage(2);
			shoes.progress = shoes.duration - 3;
		});
		List<ActionKey> shown = d.updates(3);
		assertEquals(3, shoes.stage);
		assertEquals(1, texts(shown, shoes.title + "</co>的研究结束").size());
		// Its reward {9,40} opens building 40, and a reward of type 9 sets flag 213.
		assertEquals(1, g.buildings[40].state);
		assertTrue(g.isDone(213));
	}

	@Test
	public void bloodlineResearchActivatesTheFactor() throws Exception
	{
		RanchDriver d = RanchDriver.newGame();
		GameState g = d.g;
		Research blood = g.researches[3];
		Factor factor = g.factors[1];
		d.onGame(() -> {
			g.vars.values[60] = 1;
			blood.setStage(2);
			blood.progress = blood.duration - 1;
		});
		List<ActionKey> shown = d.updates(2);
		assertEquals(1, blood.stage);
		assertEquals(-1, g.vars.values[60]);
		ActionKey told = task(shown, 81);
		assertNotNull(told);
		assertEquals(factor, told.factor);
		assertEquals(g.horses.elementAt(factor.category), told.horse);
	}

	@Test
	public void timedEffectsCardsAndDelayedActionsFire() throws Exception
	{
		RanchDriver d = RanchDriver.newGame();
		GameState g = d.g;
		game.ai.Card card = new game.ai.Card();
		d.onGame(() -> {
			g.vars.longs[0] = 5000000;
			g.addEvent(new int[] { 0, 5000 }, 0, "到期了", 2);
			card.hour = -1;
			card.delay = 1;
			card.posX = 7;
			card.posY = 9;
			card.effects = new int[][] { { 0, 7000 } };
			g.cards.addElement(card);
			g.actionSources = new Object[] { Integer.valueOf(57) };
			g.vars.values[42] = 0;
			g.vars.values[43] = 0;
			g.vars.values[44] = 2;
		});
		List<ActionKey> shown = d.updates(3);
		assertEquals(1, texts(shown, "到期了").size());
		assertEquals(5012000, g.vars.longs[0]);
		assertFalse(g.cards.contains(card));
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
		Card gate = (Card) g.map.slotLists[70].firstElement();
		int[] gatePos = gate.tile.position();
		int[] away = g.map.tiles[g.map.minRow][g.map.minCol].position();
		int[] at = new int[1];
		for (int[] pos : new int[][] { gatePos, away }) {
			d.onGame(() -> {
				// From 9:58 (or 10:58): past the hour, then past a quarter past.
				date(g, 0, 4, 1, (9 + at[0]++) * 3600 + 58 * 60);
				slowClock(g);
				gate.setState(0);
				for (Object unit : g.units) {
					((Unit) unit).placeAt(pos[0], pos[1], 0);
				}
			});
			d.updates(8);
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
			g.vars.longs[0] = 1000000;
			lab.state = 0;
			g.scanDelay = 0;
		});
		d.updates(2);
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
			date(g, 0, 0, 3, 86399);
			g.seenFlags[103] = 0;
			g.scanDelay = 0;
		});
		d.updates(3);
		assertFalse(g.isDone(103));
		d.onGame(() -> {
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
		shown = d.updates(3);
		assertNull(task(shown, 14));
		d.onGame(() -> {
			g.pendingEvents.removeAllElements();
			date(g, 1, 4, 0, 0);
			v[11] = 0;
		});
	}

	@Test
	public void settingsChangeVolumeMoneyFramesOrientationAndLayout() throws Exception
	{
		RanchDriver d = RanchDriver.newGame();
		GameState g = d.g;
		BattleScreen map = g.mapScene;
		d.onGame(() -> {
			map.applySetting(0x90000, 3);
			map.applySetting(0xb0000, 1);
			map.applySetting(0x80000, 1);
			map.applySetting(0x60000, 1);
			map.applySetting(0xc0000, -1);
		});
		assertEquals(3, g.config.values[3]);
		assertEquals("$123", GameScreen.formatYuan(12345));
		assertEquals(1, map.getStatusValue(0x80000, 0));
		// Power saving: 10 frames a second while the map is on top.
		assertTrue(d.run.waitFor(() -> FrameTimer.getInstance().getTargetFps() == 9, 3000));
		assertEquals(1, map.getStatusValue(0x60000, 0));
		assertEquals(-1, g.config.values[16]);
		assertTrue(d.run.waitFor(() -> d.run.main.getRequestedOrientation() == -1, 2000));
		d.onGame(() -> {
			map.applySetting(0xb0000, 0);
			map.applySetting(0x80000, 0);
			map.applySetting(0x60000, 0);
			map.applySetting(0xc0000, 0);
		});
	}

	@Test
	public void storePanelOpensTheStorePage() throws Exception
	{
		RanchDriver d = RanchDriver.newGame();
		GameState g = d.g;
		BattleScreen map = g.mapScene;
		// Started activities are recorded by the instrumentation the Activity holds: this test's.
		Activity main = d.run.main;
		RanchDriver.field(Activity.class, main, "mInstrumentation", ActivityThread.currentActivityThread().getInstrumentation());
		ShadowActivity started = shadowOf(main);
		d.onGame(() -> RanchDriver.field(BattleScreen.class, map, "infoPanel", new ActionKey(100)));
		d.updates(1);
		d.run.waitFor(() -> started.peekNextStartedActivity() != null, 2000);
		Intent store = started.getNextStartedActivity();
		assertNotNull(store);
		String pkg = main.getPackageName();
		assertEquals("market://details?id=" + pkg.substring(0, pkg.length() - 1), store.getDataString());
		d.onGame(() -> RanchDriver.field(BattleScreen.class, map, "infoPanel", new ActionKey(2)));
		d.updates(1);
		assertNull(RanchDriver.field(BattleScreen.class, map, "infoPanel"));
		d.run.waitFor(() -> false, 200);
		assertNull(started.getNextStartedActivity());
	}
}
