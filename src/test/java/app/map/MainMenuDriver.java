package app.map;

import static org.junit.Assert.assertTrue;

import app.core.GameState;
import net.pelratra.android.horse_ja.GameRunner;

/**
 * Opens the map's main menu (command 3, ActionKey 11) and chooses in it, as a player does. Keys are
 * pressed for one frame, as a soft key does (GlCanvas.pressKey): a key held down over a slow frame
 * would repeat.
 */
final class MainMenuDriver
{
	static final int LEFT = 1 << 16, UP = 1 << 17, RIGHT = 1 << 18, DOWN = 1 << 19, SELECT = 1 << 20;

	private MainMenuDriver()
	{
	}

	/** Waits for the map, closes the messages it shows first and opens the menu (the map then stands still). */
	static void open(GameRunner run)
	{
		GameState g = GameState.getInstance();
		assertTrue("top: " + run.top(), run.waitFor(() -> g.mapScene != null && FrameTimer.getInstance().indexOf(g.mapScene) >= 0, 60000));
		long end = System.currentTimeMillis() + 30000;
		while (!(run.top() instanceof ActionKey && ((ActionKey) run.top()).id == 11)) {
			assertTrue("top: " + run.top(), System.currentTimeMillis() < end);
			if (run.top() instanceof ActionKey) {
				press(run, SELECT);
			} else if (run.top() == g.mapScene) {
				GlCanvas.pressCommand(3);
			}
			run.frames(3);
		}
	}

	/** Chooses entry item of the open menu (4 records, 5 send data). */
	static void pick(GameRunner run, int item)
	{
		for (int i = 0; i < item; i++) {
			press(run, DOWN);
		}
		press(run, SELECT);
	}

	/** Presses the keys of the mask for the next frame. */
	static void press(GameRunner run, int keys)
	{
		GlCanvas.pressKey(keys);
		run.frames(2);
	}
}
