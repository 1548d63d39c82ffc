package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;

/** The licence check (DECISIONS.md §3): a fresh install asks the server, is refused and stops at the error. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceTest
{
	@Test
	public void freshBootIsRefused() throws Exception
	{
		GameRunner run = GameRunner.fresh(false).start();
		try {
			assertTrue("top: " + run.top(), run.waitFor(run::dialogOpen, 60000));
			assertEquals("ｴｰﾗｰ: 认证失败。", run.dialogText());
			assertTrue(run.tops.toString(), run.tops.indexOf("BootForm:2") >= 0
				&& run.tops.indexOf("BootForm:2") + 1 == run.tops.indexOf("BootForm:3"));
			// The system record was made on this first boot, and the counter was not renewed.
			GameState g = GameState.getInstance();
			g.load();
			assertEquals(103, g.saveData.values[0]);
			assertEquals(-1, g.saveData.values[5]);
			// OK with # held opens the send form with the error.
			run.key(KeyEvent.KEYCODE_POUND);
			run.answer(true);
			assertTrue("top: " + run.top(), run.waitForScene("SpForm:", 10000));
		} finally {
			run.stop();
		}
	}
}
