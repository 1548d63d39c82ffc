package app.map;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.core.GameState;
import net.pelratra.android.horse_ja.GameRunner;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DrawCanvas;

/**
 * For the map tests: Main started once from a save behind the licence check, code run on the game
 * thread between two frames, frames of the map painted there, and colours counted in them.
 */
final class MapFrames
{
	static GameRunner run;

	private MapFrames()
	{
	}

	/** Starts Main once and waits until the map is on the scene stack. */
	static GameState boot() throws Exception
	{
		GameState g = GameState.getInstance();
		if (run == null) {
			run = GameRunner.fresh(true).start();
			assertTrue("top: " + run.top(),
				run.waitFor(() -> g.startScreen != null && FrameTimer.getInstance().indexOf(g.startScreen) >= 0, 60000));
		}
		return g;
	}

	/** Closes the task scenes over the map (messages, the opening event) with SELECT. */
	static void closeTasks(GameState g)
	{
		run.frames(5);
		for (int i = 0; i < 20 && run.top() != g.startScreen; i++) {
			run.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertTrue("top: " + run.top(), run.top() == g.startScreen);
	}

	/** Runs r on the game thread between two frames. */
	static void onGame(Runnable r)
	{
		boolean[] done = { false };
		RuntimeException[] failed = { null };
		FrameTimer.getInstance().push(new Scene(0) {
			@Override
			public boolean onUpdate()
			{
				try {
					r.run();
				} catch (RuntimeException e) {
					failed[0] = e;
				}
				done[0] = true;
				return false;
			}
		});
		assertTrue("game thread, top: " + run.top(), run.waitFor(() -> done[0], 20000));
		if (failed[0] != null) {
			throw failed[0];
		}
	}

	/** One frame of the map painted into a new bitmap of the screen's size (on the game thread). */
	static Bitmap paint(BattleScreen map)
	{
		Bitmap b = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
		map.onPaint(new DrawCanvas(b));
		return b;
	}

	/** Pixels of the rectangle within 8 of colour rgb in each channel (the map's buffers are RGB 565). */
	static int count(Bitmap b, int x, int y, int w, int h, int rgb)
	{
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				int p = b.getPixel(i, j);
				if (Math.abs(Color.red(p) - (rgb >> 16 & 255)) <= 8 && Math.abs(Color.green(p) - (rgb >> 8 & 255)) <= 8
					&& Math.abs(Color.blue(p) - (rgb & 255)) <= 8) {
					n++;
				}
			}
		}
		return n;
	}

	/** Pixels of the rectangle clearly red (text is drawn with soft edges). */
	static int countRed(Bitmap b, int x, int y, int w, int h)
	{
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				int p = b.getPixel(i, j);
				if (Color.red(p) > 150 && Color.green(p) < 110 && Color.blue(p) < 110) {
					n++;
				}
			}
		}
		return n;
	}

	/** Pixels of the whole bitmap near colour rgb. */
	static int count(Bitmap b, int rgb)
	{
		return count(b, 0, 0, b.getWidth(), b.getHeight(), rgb);
	}
}
