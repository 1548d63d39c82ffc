package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.map.BattleScreen;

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
			assertTrue(run.waitForScene("BootForm", 20000));
			assertTrue("top: " + run.top(), run.waitFor(() -> run.top() instanceof BattleScreen, 60000));
			assertEquals(29, GameState.getInstance().saveData.values[5]);
			run.frames(3);
			run.shot(new java.io.File("target/frames/map.png"));
		} finally {
			run.stop();
		}
	}
}
