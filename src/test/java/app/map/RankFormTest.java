package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import net.pelratra.android.horse_ja.GameRunner;

/** The records screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankFormTest
{
    @Test
    public void recordsPageThroughAndClosingLeavesTheHorses() throws Exception
    {
        // A record left by an earlier game: its holder is not the default, so a horse is drawn.
        RanchDriver d = RanchDriver.newGame(g -> {
            g.saveData.longs[0] = 5000000;
            g.saveData.recordNames[0] = "老牧场";
        });
        GameState g = d.g;
        GameRunner run = d.run;
        try {
            List<Object> horses = new ArrayList<Object>(g.horseList);
            d.menu(4);
            assertTrue("top: " + run.top(), run.waitForScene("RankForm:0", 10000));
            run.frames(2);
            assertEquals(horses.size() + 1, g.horseList.size());
            // Page 1/2 has no title; page 2/2 the peak funds' title in blue. RIGHT and LEFT turn the page.
            assertEquals(0, titlePixels(run.frame()));
            d.key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
            assertTrue(titlePixels(run.frame()) > 20);
            d.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
            assertEquals(0, titlePixels(run.frame()));
            // Back closes; the horse it added for the drawing is gone again, the ranch's horses stay.
            d.command(2);
            assertTrue("top: " + run.top(), run.waitFor(() -> !String.valueOf(run.top()).startsWith("RankForm"), 10000));
            // The scene is off the stack just before its onPause runs.
            run.frames(1);
            assertEquals(horses, new ArrayList<Object>(g.horseList));
            // With no bloodline open no horse is added, and none of the ranch's is drawn or taken away.
            d.onGame(() -> {
                for (int i = 0; i < g.factors.length; i++) {
                    g.factors[i].flags &= ~1;
                    g.saveData.unlockFlags[1][i] = 0;
                }
            });
            d.menu(4);
            assertTrue("top: " + run.top(), run.waitForScene("RankForm:0", 10000));
            run.frames(2);
            d.command(2);
            assertTrue("top: " + run.top(), run.waitFor(() -> !String.valueOf(run.top()).startsWith("RankForm"), 10000));
            run.frames(1);
            assertEquals(horses, new ArrayList<Object>(g.horseList));
        } finally {
            run.stop();
        }
    }

    /** Blue pixels (the title's colour, 60/100/200) on the line of the title (y 59 of the records board). */
    private static int titlePixels(Bitmap frame)
    {
        int left = (Screen.getWidth() - 240) / 2;
        int top = (Screen.getHeight() - 240) / 2 + 13 + 55;
        int n = 0;
        for (int y = top; y < top + 20; y++) {
            for (int x = left; x < left + 240; x++) {
                int c = frame.getPixel(x, y);
                if (Color.blue(c) - Color.red(c) > 60 && Color.blue(c) - Color.green(c) > 40) {
                    n++;
                }
            }
        }
        return n;
    }
}
