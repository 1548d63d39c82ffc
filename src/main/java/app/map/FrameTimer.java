/*
 * Singleton frame loop that paces ticks to a target rate, measures the real rate and watches scene
 * changes. onTick advances the game state and drops the rate to 9 on the home or map scene under
 * certain settings. It then waits out the previous rate's frame period while polling UI events,
 * and updates the per-second fps count and the phase countdown. onEnter compares the entered scene
 * with the previously entered one, either to reset a task's state or to stamp its start time.
 */
package app.map;

import app.core.GameState;

import ralrarex.android.event.EventQueue;
import ralrarex.android.scene.FrameLoop;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.UiSystem;

public final class FrameTimer extends FrameLoop {
    private static FrameTimer instance = null;
    public int frameCounter;
    private long lastFpsSecond;
    private boolean paused;
    private int framesThisSecond;
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Holds the rate plus one, and getTargetFps subtracts it again, so the starting 21 means 20
     * frames per second.
     */
    private int targetFps = 21;
    private int fps = 1;
    private int frameBudget;
    private int phase;
    /**
     * -1 matches no scene type, so the first onEnter never takes either branch.
     */
    private int lastKind = -1;
    private int lastStep = -1;
    private int lastMode;

    protected FrameTimer() {
    }

    public static FrameTimer getInstance() {
        if(instance == null) {
            instance = new FrameTimer();
        }

        return instance;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    protected final void onEnter() {
        super.onEnter();
        Scene scene = getCurrentScene();
        ActionKey task;
        if(scene.getType() == 5) {
            task = (ActionKey)scene;
            // Re-entering a type 5 scene straight after another type 5 scene, both at step 0 but
            // with a different mode, sets the task state to 5.
            if(scene.getType() == this.lastKind && task.step == 0 && task.step == this.lastStep && task.mode != this.lastMode) {
                task.state = 5;
            }

            if(this.lastKind == 3 && task.step == 0) {
                task.startTime = System.currentTimeMillis();
            }

            this.lastStep = task.step;
            this.lastMode = task.mode;
        }

        this.lastKind = scene.getType();
    }

    @Override
    protected final void onTick() {
        int frameRate = 20;
        GameState state = GameState.getInstance();
        int previousFps = this.targetFps;
        state.tick();
        Scene scene = this.getCurrentScene();
        if(scene == state.homeScene || scene == state.mapScene) {
            if(state.settings.values[64] == 1 && state.settings.values[11] == 0) {
                frameRate = 9;
            }

            if(state.settings.values[64] == 2 && state.settings.values[11] == 0 && scene == state.mapScene && state.mapScene.isIdle()) {
                frameRate = 9;
            }
        }

        // Example: at targetFps 21 a rate of 9 differs from 20, so targetFps becomes 10. The frame
        // period below still uses the old value, 1000 / 21 = 47 ms, so the change takes effect on
        // the next tick.
        if(frameRate != this.targetFps - 1) {
            ++frameRate;
            this.targetFps = frameRate;
        }

        int frameMillis = 1000 / previousFps;
        if(!this.paused) {
            try {
                UiSystem ui = UiSystem.getInstance();
                EventQueue queue = ui.getEventQueue();

                // Wait out the rest of the frame while still handling events
                while(System.currentTimeMillis() - this.lastFrameTime < (long)frameMillis) {
                    Thread.sleep(0L);
                    queue.poll();
                }
            } catch (Exception e) {
            }
        }

        long elapsed = System.currentTimeMillis() - this.lastFrameTime;
        this.lastFrameTime = System.currentTimeMillis();
        // A clock that moved backwards would give a negative span, so one frame period is used
        // instead.
        if(elapsed < 0L) {
            elapsed = (long)frameMillis;
        }

        if(System.currentTimeMillis() - this.lastFpsSecond >= 1000L) {
            this.fps = this.framesThisSecond;
            if(this.fps <= 0) {
                this.fps = 1;
            }

            this.framesThisSecond = 0;
            this.lastFpsSecond = System.currentTimeMillis();
        } else {
            ++this.framesThisSecond;
        }

        int currentPhase = this.phase;
        if(currentPhase == 1) {
            this.phase = 2;
        } else if(currentPhase == 2) {
            this.frameBudget = (int)((long)this.frameBudget - elapsed);
            if(this.frameBudget <= 0) {
                this.phase = 0;
                this.frameBudget = 0;
            }
        }

        // Wraps to 0 when it reaches Integer.MAX_VALUE, so it never goes negative.
        this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
        super.onTick();
    }

    public final int getFps() {
        return this.fps;
    }

    public final int getTargetFps() {
        return this.targetFps - 1;
    }
}
