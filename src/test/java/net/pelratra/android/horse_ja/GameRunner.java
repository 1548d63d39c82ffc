package net.pelratra.android.horse_ja;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.GameState;
import app.map.FrameTimer;
import gameserver.GameServer;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DisplaySettings;

/**
 * Starts the program as Android does, the launcher Activity Main under Robolectric, with the server
 * stand-in on 127.0.0.1 and a save folder of its own, and drives it: keys, taps, drags, dialog
 * answers, frames. Used by the tests and by PlayRun.
 */
public final class GameRunner
{
    public final GameServer server;
    public final File saveDir;
    public ActivityController<Main> controller;
    public Main main;

    /** A runner on the given save folder; behind = a boot counter above 0, as after an accepted check. */
    public GameRunner(File saveDir, boolean behind) throws IOException
    {
        this.saveDir = saveDir;
        saveDir.mkdirs();
        server = new GameServer(0);
        System.setProperty("horse.saveDir", saveDir.getPath());
        System.setProperty("horse.server", server.url());
        if (behind) {
            GameState g = GameState.getInstance();
            g.load();
            if (g.saveData.values[5] <= 0) {
                g.saveData.values[5] = 30;
            }
            g.save();
        }
    }

    /** A runner on a new temporary save folder. */
    public static GameRunner fresh(boolean behind) throws IOException
    {
        return new GameRunner(Files.createTempDirectory("horse").toFile(), behind);
    }

    /** Each new description (toString) of the top scene, in order, from before the game thread starts. */
    public final List<String> tops = Collections.synchronizedList(new ArrayList<String>());
    /** Told each new description of the top scene (PlayRun prints them). */
    public Consumer<String> onTop = s -> { };
    private Thread watch;

    /** Launches Main: onCreate starts the game thread. A watcher notes the top scenes meanwhile. */
    public GameRunner start()
    {
        watch = new Thread(this::watch, "watch");
        watch.setDaemon(true);
        watch.start();
        // The game thread waits at its first DisplaySettings.getInstance() (synchronized on the class)
        // until the Activity is up, so that the boot is seen from its first frame.
        synchronized (DisplaySettings.class) {
            controller = Robolectric.buildActivity(Main.class).setup();
        }
        main = controller.get();
        return this;
    }

    private void watch()
    {
        String last = null;
        while (!Thread.currentThread().isInterrupted()) {
            String top = String.valueOf(top());
            if (!top.equals(last)) {
                tops.add(top);
                onTop.accept(top);
                last = top;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public Scene top()
    {
        return FrameTimer.getInstance().getCurrentScene();
    }

    /** Lets the game run until the condition holds, running what it posts to the UI thread. */
    public boolean waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }

    /** Waits until the top scene's description starts with the given text. */
    public boolean waitForScene(String prefix, long millis)
    {
        return waitFor(() -> String.valueOf(top()).startsWith(prefix), millis);
    }

    /** Lets n frames pass; returns early while a dialog holds the game thread or once the program has ended. */
    public void frames(int n)
    {
        int start = FrameTimer.getInstance().frameCounter;
        waitFor(() -> FrameTimer.getInstance().frameCounter - start >= n || dialogOpen() || main.isFinishing(), 60000);
    }

    /**
     * Lets the game run until the condition holds or n frames have passed, so that a wait on a random
     * draw a frame gets the same odds at any frame rate; returns early as frames() does.
     */
    public boolean waitFrames(BooleanSupplier condition, int n)
    {
        int start = FrameTimer.getInstance().frameCounter;
        boolean[] met = new boolean[1];
        waitFor(() -> (met[0] = condition.getAsBoolean()) || FrameTimer.getInstance().frameCounter - start >= n
            || dialogOpen() || main.isFinishing(), 30 * 60000);
        return met[0];
    }

    /** True while a dialog is showing (the game thread waits for its answer). */
    public boolean dialogOpen()
    {
        return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    /** "title: message" of the open dialog, or null. */
    public String dialogText()
    {
        if (!dialogOpen()) {
            return null;
        }
        ShadowAlertDialog d = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        return d.getTitle() + ": " + d.getMessage();
    }

    /** Keys pressed while a dialog was open: held until the dialog is answered. */
    private final List<Integer> held = new ArrayList<Integer>();

    /**
     * Presses and releases a key, one frame apart. A key pressed while a dialog is open stays held
     * until answer(), as when # is held while the dialog's button is pressed.
     */
    public void key(int keyCode)
    {
        shadowOf(Looper.getMainLooper()).idle();
        boolean dialog = dialogOpen();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        if (dialog) {
            held.add(keyCode);
            return;
        }
        frames(2);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(1);
    }

    /** A touch at logical (240-wide) coordinates. */
    public void tap(int x, int y)
    {
        drag(x, y, x, y);
    }

    /** The view that shows the frames and takes the touches. */
    public View gameView()
    {
        return ((android.view.ViewGroup) main.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A finger moved from one logical point to another, in 8 steps. */
    public void drag(int x1, int y1, int x2, int y2)
    {
        View view = gameView();
        float s = DisplaySettings.getInstance().getScale();
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x1 * s, y1 * s);
        if (x1 != x2 || y1 != y2) {
            for (int i = 1; i <= 8; i++) {
                touch(view, t, MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * i / 8) * s, (y1 + (y2 - y1) * i / 8) * s);
            }
        }
        touch(view, t, MotionEvent.ACTION_UP, x2 * s, y2 * s);
        frames(2);
    }

    private void touch(View view, long down, int action, float x, float y)
    {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        frames(1);
    }

    /** Answers the open dialog: yes (or OK) or no; keys held over it are released a frame later. */
    public boolean answer(boolean yes)
    {
        if (!waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing(), 10000)) {
            return false;
        }
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!held.isEmpty()) {
            frames(1);
            for (int code : held) {
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            held.clear();
        }
        return true;
    }

    /** The last frame the game presented. */
    public Bitmap frame()
    {
        return DisplaySettings.getInstance().snapshot();
    }

    /** Saves the last frame as a PNG file. */
    public void shot(File file) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the program and the server. */
    public void stop()
    {
        if (watch != null) {
            watch.interrupt();
        }
        if (main != null) {
            main.exitApplication();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }
}
