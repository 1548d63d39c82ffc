package net.pelratra.android.horse_ja;

import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the program: Main under Robolectric, driven by a script of input lines (README, "Run the
 * program"). Not part of the default test run (its name does not end in Test).
 * Settings: play.script (the script file; default the example), play.save (save folder; default a
 * new one), play.behind (true: the save starts behind the licence check, as in the tests),
 * play.shots (folder of the shots; target/run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRun
{
    @Test
    public void play() throws Exception
    {
        List<String> lines = Files.readAllLines(new File(System.getProperty("play.script", "src/test/resources/run/example.txt")).toPath(), StandardCharsets.UTF_8);
        String save = System.getProperty("play.save");
        File shots = new File(System.getProperty("play.shots", "target/run"));
        boolean behind = Boolean.getBoolean("play.behind");
        GameRunner run = save == null ? GameRunner.fresh(behind) : new GameRunner(new File(save), behind);
        System.out.println("save folder: " + run.saveDir + ", server stand-in: " + run.server.url());
        run.onTop = top -> System.out.println("top: " + top);
        run.start();
        try {
            for (String line : lines) {
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("//")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                switch (w[0]) {
                case "key":
                    run.key(keyCode(w[1]));
                    break;
                case "tap":
                    run.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "drag":
                    run.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    break;
                case "wait":
                    run.frames(Integer.parseInt(w[1]));
                    break;
                case "answer":
                    run.waitFor(run::dialogOpen, 10000);
                    System.out.println("dialog: " + run.dialogText());
                    run.answer(w[1].equals("yes"));
                    break;
                case "shot":
                    run.shot(new File(shots, w[1] + ".png"));
                    System.out.println("shot: " + new File(shots, w[1] + ".png") + (run.dialogOpen() ? ", dialog: " + run.dialogText() : ""));
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
                }
            }
            run.frames(1);
        } finally {
            run.stop();
        }
    }

    /** SOFT1 is the left soft key (MENU), SOFT2 the right one (BACK); each gives the command the top scene binds to it. */
    private static int keyCode(String name)
    {
        switch (name) {
        case "SELECT":
            return KeyEvent.KEYCODE_DPAD_CENTER;
        case "UP":
            return KeyEvent.KEYCODE_DPAD_UP;
        case "DOWN":
            return KeyEvent.KEYCODE_DPAD_DOWN;
        case "LEFT":
            return KeyEvent.KEYCODE_DPAD_LEFT;
        case "RIGHT":
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "SOFT1":
            return KeyEvent.KEYCODE_MENU;
        case "SOFT2":
            return KeyEvent.KEYCODE_BACK;
        case "POUND":
            return KeyEvent.KEYCODE_POUND;
        default:
            if (name.length() == 1 && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
                return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
            }
            throw new IllegalArgumentException("unknown key: " + name);
        }
    }
}
