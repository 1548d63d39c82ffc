package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.map.RanchDriver;
import ralrarex.android.util.Strings;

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
            assertTrue("loading screen, top: " + run.top(),
                run.waitFor(() -> String.valueOf(run.top()).equals("BootForm:1") && redBar(run.frame()), 30000));
            RanchDriver.start(run);
            assertEquals(29, g.saveData.values[5]);
            assertNotEquals("text.txt in Strings", ":強", Strings.translate(":強"));
        } finally {
            run.stop();
        }
    }

    /** The loading screen's red progress bar has begun (its row 134, at the bar's left end). */
    private static boolean redBar(Bitmap f)
    {
        if (f == null) {
            return false;
        }
        int p = f.getPixel((f.getWidth() - 240) / 2 + 46, (f.getHeight() - 240) / 2 + 134);
        return Color.red(p) > 150 && Color.green(p) < 40 && Color.blue(p) < 40;
    }
}
