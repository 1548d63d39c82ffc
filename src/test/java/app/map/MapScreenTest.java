package app.map;

import static app.map.RanchDriver.count;
import static app.map.RanchDriver.countRed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import net.pelratra.android.horse_ja.GameRunner;

/** The map on entry: Main boots to GameState's start screen, the ranch map, and the map's header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapScreenTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    /** Grass of a ranch tile, the main house, the map's ground outside the tiles (placeholder art). */
    private static final int GRASS = 0x7ccc4e, HOUSE = 0xc0503c, GROUND = 0x59b632;

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    /**
     * A new game: the start screen's onCreate, onUpdate and onPaint run; the opening event 100 (the
     * ranch's name) holds the clock until it is done, then the game goes on; the frame shows the
     * ranch's tiles and its main house.
     */
    @Test
    public void a_newGameOpensTheRanch() throws Exception
    {
        RanchDriver d = RanchDriver.start(GameRunner.fresh(true));
        GameState g = d.g;
        assertTrue(d.run.waitFor(() -> d.run.top() instanceof ActionKey, 20000));
        int time = g.vars.values[3];
        d.run.frames(5);
        assertEquals("the clock waits for event 100", time, g.vars.values[3]);
        d.atMap();
        assertTrue(g.isDone(100));
        d.run.frames(5);
        assertTrue("the clock goes on", g.vars.values[3] != time);
        Bitmap frame = d.run.frame();
        assertTrue(count(frame, GRASS) > 3000);
        assertTrue(count(frame, HOUSE) > 3000);
        assertTrue(count(frame, 0, 23, 240, 100, GROUND) > 3000);
    }

    /** Header: money red below 0, the medal count box once medals are won; the banner of open race entries. */
    @Test
    public void b_headerShowsMoneyMedalsAndEntries() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Bitmap[] f = new Bitmap[2];
        f[0] = d.run.frame();
        d.onGame(() -> {
            g.vars.longs[0] = -12345;
            g.vars.values[17] = 3;
        });
        d.run.frames(3);
        f[1] = d.run.frame();
        int w = f[0].getWidth();
        assertEquals(0, countRed(f[0], w - 90, 0, 90, 23));
        assertTrue(countRed(f[1], w - 90, 0, 90, 23) > 20);
        assertEquals(0, count(f[0], w - 53, 24, 50, 16, 0xfaf0d7));
        assertTrue(count(f[1], w - 53, 24, 50, 16, 0xfaf0d7) > 400);
        // open race entries: the banner (sprites row 9) at the left under the header
        assertTrue(count(f[0], 0, 24, 92, 26, 0xf08c1e) + count(f[0], 0, 24, 92, 26, 0xfaf0d7) > 1000);
        d.onGame(() -> g.vars.longs[0] = 1000000);
    }

    /** A race result waiting (vars[18]): the map fades in (mode 6, a black cover) and then is browsed (mode 0). */
    @Test
    public void c_fadesInAfterARace() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Bitmap[] f = new Bitmap[1];
        int[] mode = new int[1];
        d.onGame(() -> {
            g.vars.values[18] = 0;
            g.startScreen.onCreate();
            mode[0] = g.startScreen.mode;
            g.vars.values[18] = -1;
            f[0] = d.paint();
        });
        assertEquals(6, mode[0]);
        assertTrue(count(f[0], 0, 100, 240, 200, 0x000000) > 40000);
        assertTrue(d.run.waitFor(() -> g.startScreen.mode == 0, 20000));
    }
}
