package ralrarex.android.ui;

/**
 * Something with a life-cycle state, as the host Activity has.
 */
public interface Screen {

    /** 3 = running (resumed), 2 = paused, 0 = not started or gone. */
    int getState();
}
