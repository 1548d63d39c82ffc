package ralrarex.android.clock;

/**
 * Clock of the game loop that the host pauses and resumes with the Activity.
 */
public interface FrameClock {

    /** Stops the clock: the loop blocks before its next frame. */
    void onPause();

    /** Lets a paused loop run again. */
    void onResume();
}
