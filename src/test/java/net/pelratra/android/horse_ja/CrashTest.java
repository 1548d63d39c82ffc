package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.map.FrameTimer;
import app.map.RanchDriver;
import ralrarex.android.scene.Scene;

/** The crash path of Main's loop: a scene that throws gives the error dialog, the log and, with #, the send form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashTest
{
    @Test
    public void throwingSceneIsLoggedAndReported() throws Exception
    {
        GameRunner run = RanchDriver.start(GameRunner.fresh(true)).run;
        try {
            GameState g = GameState.getInstance();
            run.frames(10);
            FrameTimer.getInstance().push(new Scene(0) {
                @Override
                public boolean onUpdate()
                {
                    throw new IllegalStateException("crash test");
                }
            });
            assertTrue("top: " + run.top(), run.waitFor(run::dialogOpen, 10000));
            assertEquals("ｴﾗｰ: エラーが発生しました。", run.dialogText());
            // The log went into texts[10] of the system record, on disk.
            g.load();
            assertTrue(g.saveData.texts[10], g.saveData.texts[10].startsWith("java.lang.IllegalStateException: crash test:FarmForm:"));
            // OK with # held opens the send form with the error; its last item copies the error.
            assertEquals("IllegalStateException: crash test", RanchDriver.copyError(run));
        } finally {
            run.stop();
        }
    }
}
