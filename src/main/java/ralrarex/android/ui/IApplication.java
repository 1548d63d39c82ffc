package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ralrarex.android.clock.FrameClock;
import ralrarex.android.core.InputEvent;
import ralrarex.android.scene.FrameLoop;
import ralrarex.android.scene.Scene;

/**
 * The host Activity of the game. It shows one plain view with the frames of the game, starts one
 * game thread that runs runApplication(), and turns keys and touches into game input.
 */
public abstract class IApplication extends Activity implements Screen {

    private static IApplication instance;

    private volatile int state;
    private int defaultMode;
    private boolean exited;

    /** The running application. */
    public static IApplication getInstance() {
        return instance;
    }

    /** The running application as an Activity. */
    public static Activity getActivity() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        defaultMode = getRequestedOrientation();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DisplaySettings display = DisplaySettings.getInstance();
        display.setSize(metrics.widthPixels, metrics.heightPixels);
        GameView view = new GameView(this);
        display.setView(view);
        setContentView(view);
        Thread game = new Thread(this::runApplication, "game");
        game.setDaemon(true);
        game.start();
    }

    /** The game: runs on the game thread until the game ends. */
    protected abstract void runApplication();

    /** Pauses the game when the Activity pauses. */
    public abstract void suspendApplication();

    /** The clock resumed when the Activity resumes. */
    public abstract FrameClock getFrameClock();

    @Override
    protected void onResume() {
        super.onResume();
        state = 3;
        getFrameClock().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        state = 2;
        suspendApplication();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        state = 0;
        stopLoop();
    }

    @Override
    public int getState() {
        return state;
    }

    /** Ends the game: the loop empties and the Activity finishes. Safe to call more than once. */
    public void exitApplication() {
        synchronized (this) {
            if (exited) {
                return;
            }
            exited = true;
        }
        stopLoop();
        runOnUiThread(this::finish);
    }

    private void stopLoop() {
        FrameClock clock = getFrameClock();
        if (clock instanceof FrameLoop) {
            ((FrameLoop) clock).stop();
        }
    }

    /** Requested orientation (ActivityInfo values, -1 = free). */
    public void setMode(int mode) {
        runOnUiThread(() -> setRequestedOrientation(mode));
    }

    /** The orientation the Activity started with. */
    public int getDefaultMode() {
        return defaultMode;
    }

    /**
     * Keys: arrows = 1<<16..19 (left, up, right, down), centre/enter = 1<<20 (SELECT), 0-9 = 1<<0..9,
     * star = 1<<10, pound = 1<<11. MENU and BACK give the top scene's left and right soft-key
     * commands (its applySetting pair, e.g. 3 menu and 4 info on the map, 9 rotate, 2 back).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        int mask = keyMask(code);
        boolean soft = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU;
        if (mask == 0 && !soft) {
            return super.dispatchKeyEvent(event);
        }
        Scene top = FrameLoop.getLoop() == null ? null : FrameLoop.getLoop().getCurrentScene();
        int command = top == null ? 0 : code == KeyEvent.KEYCODE_MENU ? top.softLeft : top.softRight;
        ViewManager keys = ViewManager.getInstance();
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (mask != 0) {
                keys.keyDown(mask);
            } else if (command != 0) {
                keys.pressCommand(command);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP && mask != 0) {
            keys.keyUp(mask);
        }
        return true;
    }

    private static int keyMask(int code) {
        switch (code) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return 1 << 16;
        case KeyEvent.KEYCODE_DPAD_UP:
            return 1 << 17;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return 1 << 18;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return 1 << 19;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return 1 << 20;
        case KeyEvent.KEYCODE_STAR:
            return 1 << 10;
        case KeyEvent.KEYCODE_POUND:
            return 1 << 11;
        default:
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                return 1 << (code - KeyEvent.KEYCODE_0);
            }
            return 0;
        }
    }

    /**
     * Shows the frames and queues touches in logical pixels: DOWN, MOVE with the move since the
     * last event, UP with the last move then TAP; a pinch or the mouse wheel gives ZOOM.
     */
    private static final class GameView extends View {
        private final ScaleGestureDetector pinch;
        private int lastX;
        private int lastY;
        private boolean pinched;

        GameView(Context context) {
            super(context);
            setFocusable(true);
            pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    int percent = Math.round((detector.getScaleFactor() - 1f) * 100f);
                    if (percent == 0) {
                        // Not used yet: the detector keeps growing the factor.
                        return false;
                    }
                    pinched = true;
                    send(InputEvent.ZOOM, lastX, lastY, 0, 0, percent);
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            DisplaySettings.getInstance().setSize(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            DisplaySettings.getInstance().draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            pinch.onTouchEvent(event);
            float scale = DisplaySettings.getInstance().getScale();
            int x = (int) (event.getX() / scale);
            int y = (int) (event.getY() / scale);
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinched = false;
                send(InputEvent.DOWN, x, y, 0, 0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !pinch.isInProgress()) {
                    send(InputEvent.MOVE, x, y, x - lastX, y - lastY, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                send(InputEvent.UP, x, y, x - lastX, y - lastY, 0);
                if (!pinched) {
                    send(InputEvent.TAP, x, y, 0, 0, 0);
                }
                break;
            default:
                return true;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
                return super.onGenericMotionEvent(event);
            }
            float scale = DisplaySettings.getInstance().getScale();
            send(InputEvent.ZOOM, (int) (event.getX() / scale), (int) (event.getY() / scale), 0, 0,
                    Math.round(event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 10f));
            return true;
        }

        private static void send(int action, int x, int y, int dx, int dy, int wheel) {
            InputEvent event = new InputEvent(InputEvent.TOUCH_SOURCE, action, x, y);
            event.dx = dx;
            event.dy = dy;
            event.wheel = wheel;
            UiSystem.getInstance().getEventQueue().offer(event);
        }
    }
}
