package app.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowSoundPool;

import app.core.GameState;
import app.model.Chapter;
import app.model.Condition;
import app.model.Course;
import app.model.Factor;
import app.model.Horse;
import app.model.Apprentice;
import app.model.Level;
import app.model.Quest;
import app.model.Research;
import app.model.Skill;
import app.model.Trainee;
import game.ai.board.Tile;
import net.pelratra.android.horse_ja.GameRunner;
import ralrarex.android.scene.FrameLoop;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.SoundManager;

/**
 * Drives the ranch map of a running program (Main under Robolectric, from a save behind the licence
 * check): one program per test class, changes made while the game thread waits between two frames,
 * the map run for a number of its updates while the task scenes it opens are collected and closed,
 * the keys, the main menu and the cursor, and what the map shows.
 */
public final class RanchDriver
{
    /** The program of this test class. */
    private static RanchDriver shared;
    public final GameRunner run;
    public final GameState g;

    private RanchDriver(GameRunner run)
    {
        this.run = run;
        this.g = GameState.getInstance();
    }

    /**
     * Starts run's program (unless started) as this test class's and waits until the map has opened
     * the ranch (event 100); the tasks it opened may still be over it.
     */
    public static RanchDriver start(GameRunner run)
    {
        shared = new RanchDriver(run.main == null ? run.start() : run);
        GameState g = shared.g;
        assertTrue("top: " + run.top(), run.waitFor(() -> g.startScreen != null && g.isDone(100), 60000));
        run.frames(2);
        return shared;
    }

    /** The program of this test class, a new game started on the first call, at the map with nothing over it. */
    public static RanchDriver newGame() throws Exception
    {
        return newGame(g -> { });
    }

    /** As newGame(), the save first changed by save: the system record is loaded before and saved after. */
    public static RanchDriver newGame(Consumer<GameState> save) throws Exception
    {
        if (shared == null) {
            GameRunner run = GameRunner.fresh(true);
            GameState g = GameState.getInstance();
            g.load();
            save.accept(g);
            g.save();
            start(run);
        }
        shared.atMap();
        return shared;
    }

    /**
     * The program of this test class on a saved game, at the map with nothing over it. On the first
     * call a new game is started and ended (the map saves it as it leaves), changed by between on the
     * test thread and saved again, and the program is started again on its save folder with a new
     * game state, as after its process was ended.
     */
    public static RanchDriver savedGame(Consumer<GameState> between) throws Exception
    {
        if (shared == null) {
            RanchDriver first = newGame();
            first.end();
            first.run.stop();
            between.accept(first.g);
            first.g.saveState();
            field(GameState.class, null, "instance", (Object) null);
            // The models keep the game state of their first use, as a new process would not.
            for (Class<?> model : new Class<?>[] { Chapter.class, Condition.class, Course.class, Factor.class, Horse.class, Apprentice.class,
                Level.class, Quest.class, Research.class, Skill.class, Trainee.class }) {
                for (Field f : model.getDeclaredFields()) {
                    if (f.getType() == GameState.class) {
                        field(model, null, f.getName(), (Object) null);
                    }
                }
            }
            start(new GameRunner(first.run.saveDir, true));
        }
        shared.atMap();
        return shared;
    }

    /**
     * Holds the game loop between the tests of a class (its @Rule): Robolectric resets the
     * framework's static state after each test, and a frame painted meanwhile reads it half reset
     * (a Paint made then finds no default locales).
     */
    public static ExternalResource heldBetweenTests()
    {
        return new ExternalResource() {
            @Override
            protected void before()
            {
                if (shared != null) {
                    FrameTimer.getInstance().onResume();
                }
            }

            @Override
            protected void after()
            {
                if (shared != null) {
                    FrameTimer.getInstance().onPause();
                    shared.run.waitFor(RanchDriver::waiting, 20000);
                }
            }
        };
    }

    /** Ends the program of this test class and its server (@AfterClass). */
    public static void stop()
    {
        if (shared != null) {
            FrameTimer.getInstance().onResume();
            shared.run.stop();
        }
    }

    /** Ends the game as the player leaves it (the map saves it) and waits for the game thread. */
    public void end() throws InterruptedException
    {
        run.main.exitApplication();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game")) {
                t.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs r while the game thread waits between two frames (see held); the game then runs two frames. */
    public void onGame(Runnable r)
    {
        held(r);
        run.frames(2);
    }

    /**
     * Runs r on this thread while the game thread waits between two frames: the loop is paused, r
     * runs once the game thread is held at the start of its next frame, and the loop resumes.
     */
    private void held(Runnable r)
    {
        FrameTimer loop = FrameTimer.getInstance();
        loop.onPause();
        try {
            assertTrue("game thread" + gameStack(), run.waitFor(RanchDriver::waiting, 20000));
            r.run();
        } finally {
            loop.onResume();
        }
    }

    /** True while the game thread waits in the paused loop. */
    private static boolean waiting()
    {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game")) {
                StackTraceElement[] stack = t.getStackTrace();
                for (int i = 0; t.getState() == Thread.State.WAITING && i < stack.length && i < 4; i++) {
                    if (stack[i].getClassName().equals(FrameLoop.class.getName()) && stack[i].getMethodName().equals("runNext")) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /** Where the game thread is, for a failure message. */
    private static String gameStack()
    {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game")) {
                return java.util.Arrays.toString(t.getStackTrace()).replace(", ", "\n  ");
            }
        }
        return " (no game thread)";
    }

    /**
     * Lets the map run n updates; returns the task scenes it opened meanwhile (and the messages
     * still queued), all closed.
     */
    public List<ActionKey> updates(int n)
    {
        List<ActionKey> opened = new ArrayList<ActionKey>();
        int end = g.mapTicks + n;
        long limit = System.currentTimeMillis() + 60000;
        while (g.mapTicks < end && System.currentTimeMillis() < limit) {
            if (run.top() != map()) {
                opened.addAll(close());
            }
            run.waitFor(() -> g.mapTicks >= end || run.top() != map(), 200);
        }
        assertTrue("map updates", g.mapTicks >= end);
        opened.addAll(close());
        return opened;
    }

    /** Closes every scene over the map and empties the message queue; returns the task scenes. */
    private List<ActionKey> close()
    {
        List<ActionKey> closed = new ArrayList<ActionKey>();
        held(() -> {
            Vector<?> scenes = (Vector<?>) field(FrameLoop.class, FrameTimer.getInstance(), "scenes");
            Object[] stack = scenes.toArray();
            for (int i = scenes.indexOf(map()) + 1; i < stack.length; i++) {
                if (stack[i] instanceof ActionKey) {
                    closed.add((ActionKey) stack[i]);
                }
            }
            for (Object o : g.eventQueue) {
                closed.add((ActionKey) o);
            }
            g.eventQueue.removeAllElements();
            FrameTimer.getInstance().attach(map());
        });
        return closed;
    }

    /** The text of a task scene (null: the message of its id). */
    public static String text(ActionKey task)
    {
        return (String) field(ActionKey.class, task, "text");
    }

    /** Texts of the given tasks that contain part. */
    public static List<String> texts(List<ActionKey> tasks, String part)
    {
        List<String> found = new ArrayList<String>();
        for (ActionKey t : tasks) {
            if (text(t) != null && text(t).contains(part)) {
                found.add(text(t));
            }
        }
        return found;
    }

    /** The first task of the given id (made with only its id), or null. */
    public static ActionKey task(List<ActionKey> tasks, int id)
    {
        for (ActionKey t : tasks) {
            if (t.id == id && text(t) == null) {
                return t;
            }
        }
        return null;
    }

    /**
     * A private field of type (on null: a static one), set first to value when one is given; for
     * the checks and changes the tests make that no method offers.
     */
    public static Object field(Class<?> type, Object on, String name, Object... value)
    {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            if (value.length > 0) {
                f.set(on, value[0]);
            }
            return f.get(on);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The map itself. */
    public BattleScreen map()
    {
        return g.startScreen;
    }

    /** Closes the tasks over the map with SELECT until the map is on top and no message waits. */
    public void atMap()
    {
        for (int i = 0; i < 20 && (run.top() != map() || !g.eventQueue.isEmpty()); i++) {
            if (run.top() instanceof ActionKey) {
                select();
            } else {
                int frame = FrameTimer.getInstance().frameCounter;
                run.frames(1);
                assertTrue("the game has stopped", FrameTimer.getInstance().frameCounter != frame);
            }
        }
        assertTrue("top: " + run.top(), run.top() == map());
    }

    /** The map's mode (its toString is FarmForm:mode,state,cursorMode). */
    public int mode()
    {
        return Integer.parseInt(map().toString().split("[:,]")[1]);
    }

    /** Text of the task scene on top, or null when another scene is on top. */
    public String shown()
    {
        return run.top() instanceof ActionKey ? ((ActionKey) run.top()).getText() : null;
    }

    /** The task scene on top. */
    public ActionKey task()
    {
        return (ActionKey) run.top();
    }

    public long gold()
    {
        return g.player.gold[0];
    }

    public Tile tile(int col, int row)
    {
        return g.map.tiles[row][col];
    }

    /** Puts the map's cursor on a tile (the record values the arrow keys and drags move). */
    public void cursor(int col, int row)
    {
        g.vars.values[4] = tile(col, row).centerX;
        g.vars.values[5] = tile(col, row).centerY;
        run.frames(2);
    }

    /** A key pressed times times. */
    public void key(int code, int times)
    {
        for (int i = 0; i < times; i++) {
            press(run, code);
        }
    }

    /**
     * A key pressed and let go at once: the next frame takes the press (held over a slow frame, it
     * would repeat); returns two frames later.
     */
    private static void press(GameRunner run, int code)
    {
        run.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run.frames(2);
    }

    public void select()
    {
        key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
        run.frames(1);
    }

    /**
     * The soft key (MENU = left, BACK = right) whose command on the top scene is the given one:
     * 2 back, 3 menu, 4 info, 9 rotate, 16 drop the start of a line.
     */
    public void command(int command)
    {
        Scene top = run.top();
        assertTrue("no soft key gives " + command + " on " + top, top.softLeft == command || top.softRight == command);
        key(top.softLeft == command ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK, 1);
        run.frames(2);
    }

    /** Chooses in the list on top: down DOWN presses (UP presses for down < 0), then SELECT. */
    public void choose(int down)
    {
        key(down >= 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP, Math.abs(down));
        select();
    }

    /** Chooses, in the list on top, the entry that stands for pick (the list's model holds the picks shown). */
    public void pick(int pick)
    {
        int[] picks = (int[]) task().model;
        int i = 0;
        while (picks[i] != pick) {
            i++;
        }
        choose(i);
    }

    /** The playbacks of effect sample id (the raw resource se<id>) so far. */
    public List<ShadowSoundPool.Playback> played(int id)
    {
        SoundPool pool = (SoundPool) field(SoundManager.class, SoundManager.getInstance(), "pool");
        int sample = run.main.getResources().getIdentifier("se" + id, "raw", run.main.getPackageName());
        return pool == null ? new ArrayList<ShadowSoundPool.Playback>() : shadowOf(pool).getResourcePlaybacks(sample);
    }

    /**
     * MENU, then entry of the main menu: 0 build, 1 demolish, 2 move, 3 expand, 4 records, 5 send
     * data, 6 hire, 7 breeding, 8 research, 9 shop, 10 race entry, 11 settings.
     */
    public void menu(int entry)
    {
        // A message the map opens meanwhile (news of the passing time) is closed first.
        for (int i = 0; i < 3 && !(run.top() instanceof ActionKey && task().id == 11); i++) {
            atMap();
            key(KeyEvent.KEYCODE_MENU, 1);
            run.waitFor(() -> run.top() != map(), 1000);
        }
        assertTrue("top: " + shown(), run.top() instanceof ActionKey && task().id == 11);
        choose(entry);
    }

    /** Build mode for the building chosen in the main menu's list: down as in choose. */
    public void build(int down)
    {
        menu(0);
        choose(down);
    }

    /**
     * From the error dialog: OK with # held opens the send form with the error, whose last item (UP
     * from the first) puts the error on the clipboard; returns that text.
     */
    public static String copyError(GameRunner run)
    {
        run.key(KeyEvent.KEYCODE_POUND);
        run.answer(true);
        assertTrue("top: " + run.top(), run.waitForScene("SpForm:", 10000));
        press(run, KeyEvent.KEYCODE_DPAD_UP);
        press(run, KeyEvent.KEYCODE_DPAD_CENTER);
        ClipboardManager clip = (ClipboardManager) run.main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(run.waitFor(clip::hasPrimaryClip, 5000));
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** One frame of the map painted into a new bitmap of the screen's size. */
    public Bitmap paint()
    {
        Bitmap b = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
        map().onPaint(new DrawCanvas(b));
        return b;
    }

    /** Pixels of the rectangle within 8 of colour rgb in each channel (the map's buffers are RGB 565). */
    public static int count(Bitmap b, int x, int y, int w, int h, int rgb)
    {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int p = b.getPixel(i, j);
                if (Math.abs(Color.red(p) - (rgb >> 16 & 255)) <= 8 && Math.abs(Color.green(p) - (rgb >> 8 & 255)) <= 8
                    && Math.abs(Color.blue(p) - (rgb & 255)) <= 8) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Pixels of the whole bitmap near colour rgb. */
    public static int count(Bitmap b, int rgb)
    {
        return count(b, 0, 0, b.getWidth(), b.getHeight(), rgb);
    }

    /** Pixels of the rectangle clearly red (text is drawn with soft edges). */
    public static int countRed(Bitmap b, int x, int y, int w, int h)
    {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int p = b.getPixel(i, j);
                if (Color.red(p) > 150 && Color.green(p) < 110 && Color.blue(p) < 110) {
                    n++;
                }
            }
        }
        return n;
    }
}
