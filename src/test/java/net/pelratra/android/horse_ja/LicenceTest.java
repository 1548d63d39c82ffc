package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.map.RanchDriver;

/**
 * The boot check is a licence check, which the server stand-in always refuses: a fresh install asks
 * the server, is refused and stops at the error. The other tests and the runs start from a save
 * behind it (its boot counter above 0, as after an accepted check).
 */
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
            // OK with # held opens the send form, which copies the error: the script of the last request
            // and the stage it reached, then the exception.
            assertEquals("regist,4\nProtocolException: refused,-1", RanchDriver.copyError(run));
        } finally {
            run.stop();
        }
    }
}
