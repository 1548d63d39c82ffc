package ralrarex.android.ui;

import ralrarex.android.event.EventQueue;

/**
 * Holds the event queue between the UI thread and the game thread.
 */
public final class UiSystem {

    private static UiSystem instance;

    private final EventQueue eventQueue = new EventQueue();

    public static synchronized UiSystem getInstance() {
        if (instance == null) {
            instance = new UiSystem();
        }
        return instance;
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }
}
