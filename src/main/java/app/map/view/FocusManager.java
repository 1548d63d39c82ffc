package app.map.view;

/**
 * Remembers the view that has the focus.
 */
public class FocusManager {

    private static FocusManager instance = new FocusManager();

    /** The focused view. */
    private SpriteDrawer focused;

    public static FocusManager getInstance() {
        return instance;
    }

    public void focus(SpriteDrawer view) {
        focused = view;
    }
}
