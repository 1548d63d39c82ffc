/*
 * Checks that a failed support upload offers a retry and that confirming the retry sends the save.
 * The run's server is set to fail before the send, and the failure is lifted only after the retry
 * prompt is shown, so the first attempt must fail and the second must reach the server. The runner
 * is stopped in finally even when an assertion fails.
 */
package app.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.pelratra.android.horse_ja.GameRunner;

/** A failed send offers to try again, and yes sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupRetryTest
{
    @Test
    public void aFailedSendOffersTheRetry() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameRunner run = d.run;
        try {
            // Set before the form opens, so the first upload fails.
            run.server.failing = true;
            d.menu(5);
            assertTrue("top: " + run.top(), run.waitForScene("SpForm:0", 10000));
            // All saves, yes: the server fails.
            d.choose(4);
            d.select();
            assertTrue("top: " + run.top(), run.waitFor(() -> "发生错误\n再来一次吗？".equals(d.shown()), 30000));
            // Yes, with the server back: the data is sent.
            run.server.failing = false;
            // Cleared before confirming, so the retry is the attempt that reaches the server and
            // stores the "save" upload.
            d.select();
            assertTrue("top: " + run.top(), run.waitFor(run::dialogOpen, 30000));
            assertTrue(run.dialogText(), run.dialogText().startsWith("结束: 发送结束。"));
            assertNotNull(run.server.uploaded("save"));
        } finally {
            run.stop();
        }
    }
}
