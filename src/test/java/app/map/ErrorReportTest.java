package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.pelratra.android.horse_ja.GameRunner;

/** The error text (J41): from the boot error screen, # opens the send form, whose last item copies the error. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorReportTest
{
	@Test
	public void theErrorTextReachesTheClipboard() throws Exception
	{
		GameRunner run = GameRunner.fresh(false).start();
		try {
			// A fresh install is refused by the licence check; OK with # held opens the send form.
			assertTrue("top: " + run.top(), run.waitFor(run::dialogOpen, 60000));
			run.key(KeyEvent.KEYCODE_POUND);
			run.answer(true);
			assertTrue("top: " + run.top(), run.waitForScene("SpForm:0", 10000));
			// UP from the first item reaches the last one, "显示错误内容".
			MainMenuDriver.press(run, MainMenuDriver.UP);
			MainMenuDriver.press(run, MainMenuDriver.SELECT);
			ClipboardManager clip = (ClipboardManager) run.main.getSystemService(Context.CLIPBOARD_SERVICE);
			assertTrue(run.waitFor(clip::hasPrimaryClip, 5000));
			// The script of the last request and the stage it reached, then the exception.
			assertEquals("regist,4\nProtocolException: refused,-1", clip.getPrimaryClip().getItemAt(0).getText().toString());
		} finally {
			run.stop();
		}
	}
}
