package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Method;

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
import game.ai.Unit;
import game.ai.board.Tile;
import geom.visibility.LabelLayout;

/** Looking around the map and how it is drawn: camera, zoom, draw order, tint, scrolled ground. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    /** Arrow keys move the view 3 px a frame at first and faster while held, up to the ranch's edges. */
    @Test
    public void a_arrowKeysPanWithAcceleration() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        BattleScreen map = g.startScreen;
        d.onGame(() -> place(map, 10000, g.vars.values[5]));
        int x0 = scroll(map, "scrollX");
        d.run.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        d.run.frames(2);
        int x1 = scroll(map, "scrollX");
        d.run.frames(8);
        int x2 = scroll(map, "scrollX");
        d.run.frames(4);
        int x3 = scroll(map, "scrollX");
        d.run.frames(30);
        d.run.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        d.run.frames(3);
        assertEquals(g.map.left + g.map.width - map.progressPercent(), x0);
        assertTrue(x0 + " " + x1, x1 < x0 && x0 - x1 <= 9);
        // The reads race the game thread: one of the four frames may fall outside them.
        assertTrue(x2 + " " + x3, x2 - x3 >= 3 * 6);
        assertEquals(x0 + " " + x1 + " " + x2 + " " + x3, g.map.left, scroll(map, "scrollX"));
    }

    /** A drag moves the view with the finger (and it flings on); the wheel zooms within 60 % and 200 %. */
    @Test
    public void b_dragAndWheel() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        BattleScreen map = g.startScreen;
        int x0 = scroll(map, "scrollX");
        d.run.drag(150, 200, 100, 200);
        d.run.frames(10);
        assertTrue(x0 + " -> " + scroll(map, "scrollX"), scroll(map, "scrollX") - x0 >= 50);
        d.atMap();
        for (int i = 0; i < 30; i++) {
            wheel(d, 3);
        }
        d.run.frames(2);
        assertEquals(200, map.maxHp);
        for (int i = 0; i < 40; i++) {
            wheel(d, -3);
        }
        d.run.frames(2);
        assertEquals(60, map.maxHp);
        // Two fingers spread apart zoom in too.
        pinch(d, 200, 300);
        d.run.frames(2);
        assertTrue("zoom " + map.maxHp, map.maxHp > 60);
        d.onGame(() -> {
            try {
                Method zoom = BattleScreen.class.getDeclaredMethod("setZoom", int.class);
                zoom.setAccessible(true);
                zoom.invoke(map, 100);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Two fingers about the middle of the view, their distance going from one span to another in 8 moves (the detector needs spans above some 170 px). */
    private static void pinch(RanchDriver d, int from, int to)
    {
        View view = d.run.gameView();
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT };
        for (int step = 0; step <= 11; step++) {
            int span = from + (to - from) * Math.max(0, Math.min(8, step - 1)) / 8;
            int action = step < 2 ? actions[step] : step < 10 ? MotionEvent.ACTION_MOVE
                : step == 10 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_UP;
            int n = step == 0 || step == 11 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = 160 + (i == 0 ? -span : span) / 2;
                coords[i].y = 300;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            MotionEvent e = MotionEvent.obtain(t, t + step * 20, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        d.run.frames(1);
    }

    private static void wheel(RanchDriver d, float notches)
    {
        View view = d.run.gameView();
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].x = 100;
        coords[0].y = 150;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_MOUSE, 0);
        view.dispatchGenericMotionEvent(e);
        e.recycle();
        d.run.frames(1);
    }

    /**
     * Draw order: the map's sprite queue is ranked by LabelLayout against the main house's outline. A
     * horse behind the house is drawn before it; a horse left of it, though higher on the map than the
     * house's base, is not behind its outline and is drawn after it. The outlines are reset each frame.
     */
    @Test
    public void c_drawOrderFollowsLabelLayout() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        int[][] ranks = new int[3][];
        int[] stored = new int[2];
        d.onGame(() -> {
            Unit behind = (Unit) g.units.elementAt(0);
            Unit left = (Unit) g.units.elementAt(1);
            Tile b = g.map.tiles[7][10];
            Tile l = g.map.tiles[12][8];
            behind.placeAt(b.centerX, b.centerY, 0);
            left.placeAt(l.centerX, l.centerY, 0);
            behind.postUpdate();
            left.postUpdate();
            view(g.startScreen, g.map.tiles[10][12].centerX - 120 - scroll(g.startScreen, "scrollX"),
                g.map.tiles[10][12].centerY - 150 - scroll(g.startScreen, "scrollY"));
            d.paint();
            stored[0] = entries();
            ranks[0] = rank(g, 3, 31012);
            ranks[1] = rank(g, 15, 0);
            ranks[2] = rank(g, 15, 1);
            for (int i = 0; i < 5; i++) {
                d.paint();
            }
            stored[1] = entries();
        });
        assertTrue("house " + ranks[0][1] + " behind " + ranks[1][1], ranks[1][1] < ranks[0][0]);
        assertTrue("house " + ranks[0][1] + " left " + ranks[2][0], ranks[2][0] > ranks[0][1]);
        assertTrue(stored[0] > 0);
        assertEquals(stored[0], stored[1]);
    }

    /** {lowest, highest} rank (row[2]) of the rows of queue 0 of kind kind and key key. */
    private static int[] rank(GameState g, int kind, int key)
    {
        int[] r = { Integer.MAX_VALUE, Integer.MIN_VALUE };
        for (int i = 0; i < g.slotCounts[0]; i++) {
            int[] row = g.slotData[0][i];
            if (row[0] == kind && row[1] == key) {
                r[0] = Math.min(r[0], row[2]);
                r[1] = Math.max(r[1], row[2]);
            }
        }
        assertTrue("no row " + kind + "/" + key, r[0] != Integer.MAX_VALUE);
        return r;
    }

    /** Outlines LabelLayout has room for in queue 0 (it grows when a frame stores more). */
    private static int entries()
    {
        return ((Object[][]) RanchDriver.field(LabelLayout.class, null, "entries"))[0].length;
    }

    /** Sky mode (vars[10] = 1): at 05:30 the sky is tinted with (0, 15, 30) at alpha 64; at noon it is not. */
    @Test
    public void d_nightTintsTheSky() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        Bitmap[] f = new Bitmap[2];
        d.onGame(() -> {
            int time = g.vars.values[3];
            g.vars.values[10] = 1;
            g.vars.values[3] = 12 * 3600;
            f[0] = d.paint();
            g.vars.values[3] = 5 * 3600 + 1800;
            f[1] = d.paint();
            g.vars.values[10] = 0;
            g.vars.values[3] = time;
            d.paint();
        });
        int noon = f[0].getPixel(120, 30);
        int dawn = f[1].getPixel(120, 30);
        assertEquals(Color.red(noon) * 191 / 255, Color.red(dawn), 3);
        assertEquals((Color.green(noon) * 191 + 15 * 64) / 255, Color.green(dawn), 3);
        assertEquals((Color.blue(noon) * 191 + 30 * 64) / 255, Color.blue(dawn), 3);
    }

    /**
     * A scroll moves the kept ground (the back layer) and draws only the strips it uncovers: the layer
     * equals a full repaint, also for a step of exactly the view's width (nothing left to move), and
     * in sky mode, where the uncovered strips are cleared for the sky to show.
     */
    @Test
    public void e_scrolledGroundMatchesAFullRepaint() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        GameState g = d.g;
        BattleScreen map = g.startScreen;
        int[][] steps = { { 37, 0 }, { 0, 11 }, { -29, -13 }, { map.progressPercent(), 0 } };
        for (int sky = 0; sky < 2; sky++) {
            for (int[] step : steps) {
                int mode = sky;
                Bitmap[] f = new Bitmap[2];
                d.onGame(() -> {
                    g.vars.values[10] = mode;
                    view(map, -step[0], -step[1]);
                    d.paint();
                    view(map, step[0], step[1]);
                    d.paint();
                    f[0] = GameState.backScratch.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                    map.invalidate();
                    d.paint();
                    f[1] = GameState.backScratch.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                    g.vars.values[10] = 0;
                });
                int differ = 0;
                for (int y = 23; y < Screen.getHeight(); y++) {
                    for (int x = 0; x < map.progressPercent(); x++) {
                        if (f[0].getPixel(x, y) != f[1].getPixel(x, y)) {
                            differ++;
                        }
                    }
                }
                assertEquals("sky " + sky + " step " + step[0] + "," + step[1], 0, differ);
            }
        }
    }

    private static int scroll(BattleScreen map, String name)
    {
        return (Integer) RanchDriver.field(BattleScreen.class, map, name);
    }

    /** Puts the view's centre at (x, y) through the map's own setPosition (kept within the ranch). */
    private static void place(BattleScreen map, int x, int y)
    {
        try {
            Method m = BattleScreen.class.getDeclaredMethod("setPosition", int.class, int.class);
            m.setAccessible(true);
            m.invoke(map, x, y);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the view by (dx, dy) map pixels, past the ranch's edge if need be. */
    private static void view(BattleScreen map, int dx, int dy)
    {
        RanchDriver.field(BattleScreen.class, map, "scrollX", scroll(map, "scrollX") + dx);
        RanchDriver.field(BattleScreen.class, map, "scrollY", scroll(map, "scrollY") + dy);
    }
}
