package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.map.FrameTimer;

/** Launch: from Main through the loading screen to the map, from a save behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
	@Test
	public void bootsToTheMap() throws Exception
	{
		GameRunner run = GameRunner.fresh(true).start();
		try {
			GameState g = GameState.getInstance();
			assertTrue("top: " + run.top(),
				run.waitFor(() -> g.startScreen != null && FrameTimer.getInstance().indexOf(g.startScreen) >= 0, 60000));
			assertEquals(29, GameState.getInstance().saveData.values[5]);
			run.frames(3);
			run.shot(new java.io.File("target/frames/map.png"));
		} finally {
			run.stop();
		}
	}
}
