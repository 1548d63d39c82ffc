package app.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;

import app.core.GameState;
import game.ai.board.Tile;
import net.pelratra.android.horse_ja.GameRunner;
import ralrarex.android.scene.Scene;

/**
 * Drives the ranch map of a running program (Main under Robolectric, behind the licence check):
 * the main menu, the cursor, SELECT and the soft keys, and reads what the map shows.
 */
final class RanchDriver
{
	final GameRunner run;
	final GameState g;

	private RanchDriver(GameRunner run)
	{
		this.run = run;
		this.g = GameState.getInstance();
		// The map is up once it has opened the ranch (event 100) and queued its messages.
		assertTrue("top: " + run.top(), run.waitFor(() -> g.startScreen != null && g.isDone(100), 60000));
		run.frames(2);
		atMap();
	}

	/** A new game. */
	static RanchDriver newGame() throws Exception
	{
		return new RanchDriver(GameRunner.fresh(true).start());
	}

	/**
	 * A saved game: a new game is started and ended (the map saves it as it leaves), changed by
	 * between on the test thread and saved again, and the program is started again on its save
	 * folder with a new game state, as after its process was ended.
	 */
	static RanchDriver savedGame(java.util.function.Consumer<GameState> between) throws Exception
	{
		RanchDriver first = newGame();
		File folder = first.run.saveDir;
		first.run.main.exitApplication();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("game")) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		first.run.stop();
		between.accept(first.g);
		first.g.saveState();
		Field instance = GameState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return new RanchDriver(new GameRunner(folder, true).start());
	}

	/** Runs r on the game thread between two frames (a scene put over the map for one update); the map then updates once. */
	void onGame(Runnable r)
	{
		boolean[] done = { false };
		FrameTimer.getInstance().push(new ralrarex.android.scene.Scene(0) {
			@Override
			public boolean onUpdate()
			{
				try {
					r.run();
				} finally {
					done[0] = true;
				}
				return false;
			}
		});
		assertTrue("game thread", run.waitFor(() -> done[0], 20000));
		run.frames(2);
	}

	/** A private field of the map, read for a check. */
	static Object read(BattleScreen map, String name)
	{
		try {
			Field f = BattleScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(map);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The map itself. */
	BattleScreen map()
	{
		return g.startScreen;
	}

	/** Closes the tasks over the map with SELECT until the map is on top. */
	void atMap()
	{
		for (int i = 0; i < 20 && (run.top() != map() || !g.eventQueue.isEmpty()); i++) {
			if (run.top() instanceof ActionKey) {
				select();
			} else {
				int frame = FrameTimer.getInstance().frameCounter;
				run.frames(1);
				assertTrue("the game has stopped", FrameTimer.getInstance().frameCounter != frame);
			}
		}
		assertTrue("top: " + run.top(), run.top() == map());
	}

	/** The map's mode (FarmForm:mode,state,cursorMode). */
	int mode()
	{
		return Integer.parseInt(map().toString().split("[:,]")[1]);
	}

	/** Text of the task scene on top, or null when another scene is on top. */
	String shown()
	{
		return run.top() instanceof ActionKey ? ((ActionKey) run.top()).getText() : null;
	}

	ActionKey task()
	{
		return (ActionKey) run.top();
	}

	long gold()
	{
		return g.player.gold[0];
	}

	Tile tile(int col, int row)
	{
		return g.map.tiles[row][col];
	}

	/** Puts the map's cursor on a tile (the record values the arrow keys and drags move). */
	void cursor(int col, int row)
	{
		g.vars.values[4] = tile(col, row).centerX;
		g.vars.values[5] = tile(col, row).centerY;
		run.frames(2);
	}

	/** A key pressed and let go a frame later (held longer, slow frames would repeat it). */
	void key(int code, int times)
	{
		for (int i = 0; i < times; i++) {
			run.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			run.frames(1);
			run.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			run.frames(1);
		}
	}

	void select()
	{
		key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		run.frames(1);
	}

	/**
	 * The soft key (MENU = left, BACK = right) whose command on the top scene is the given one:
	 * 2 back, 3 menu, 4 info, 9 rotate, 16 drop the start of a line.
	 */
	void command(int command)
	{
		Scene top = run.top();
		assertTrue("no soft key gives " + command + " on " + top, top.softLeft == command || top.softRight == command);
		key(top.softLeft == command ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK, 1);
		run.frames(2);
	}

	/** MENU, then entry (0 build, 1 demolish, 2 move, 3 expand, 4 records, 5 send data) of the main menu. */
	void menu(int entry)
	{
		// A message the map opens meanwhile (news of the passing time) is closed first.
		for (int i = 0; i < 3 && !(run.top() instanceof ActionKey && task().id == 11); i++) {
			atMap();
			key(KeyEvent.KEYCODE_MENU, 1);
			run.waitFor(() -> run.top() != map(), 1000);
		}
		assertTrue("top: " + shown(), run.top() instanceof ActionKey && task().id == 11);
		key(KeyEvent.KEYCODE_DPAD_DOWN, entry);
		select();
	}

	/** Build mode for a building picked in the main menu's list: DOWN (down > 0) or UP presses from its top. */
	void build(int down)
	{
		menu(0);
		key(down >= 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP, Math.abs(down));
		select();
	}
}
