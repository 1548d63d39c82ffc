package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.map.FrameTimer;
import ralrarex.android.scene.Scene;

/** The crash path of Main's loop: a scene that throws gives the error dialog, the log and, with #, the send form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashTest
{
	@Test
	public void throwingSceneIsLoggedAndReported() throws Exception
	{
		GameRunner run = GameRunner.fresh(true).start();
		try {
			GameState g = GameState.getInstance();
			assertTrue("top: " + run.top(),
				run.waitFor(() -> g.startScreen != null && FrameTimer.getInstance().indexOf(g.startScreen) >= 0, 60000));
			run.frames(10);
			FrameTimer.getInstance().push(new Scene(0) {
				@Override
				public boolean onUpdate()
				{
					throw new IllegalStateException("crash test");
				}
			});
			assertTrue("top: " + run.top(), run.waitFor(run::dialogOpen, 10000));
			assertEquals("ｴﾗｰ: エラーが発生しました。", run.dialogText());
			// The log went into texts[10] of the system record, on disk.
			g.load();
			assertTrue(g.saveData.texts[10], g.saveData.texts[10].startsWith("java.lang.IllegalStateException: crash test:FarmForm:"));
			// OK with # held opens the send form with the error; its last item copies the error.
			run.key(KeyEvent.KEYCODE_POUND);
			run.answer(true);
			assertTrue("top: " + run.top(), run.waitForScene("SpForm:", 10000));
			run.key(KeyEvent.KEYCODE_DPAD_UP);
			run.key(KeyEvent.KEYCODE_DPAD_CENTER);
			ClipboardManager clip = (ClipboardManager) run.main.getSystemService(Context.CLIPBOARD_SERVICE);
			assertTrue(run.waitFor(clip::hasPrimaryClip, 5000));
			assertEquals("IllegalStateException: crash test", clip.getPrimaryClip().getItemAt(0).getText().toString());
		} finally {
			run.stop();
		}
	}
}
