/*
 * Keeps one static Google Analytics tracker session and records page views through it.
 * trackCurrentPage starts a session on the base path. trackPage switches to the custom path when a
 * label is given, and restarts the session only if that path differs from the current one. It then
 * records a view built from the package name, page and label, and dispatches it at once.
 * stopSession drops the tracker, after which trackPage does nothing until a session is started
 * again.
 */
package analytics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import ralrarex.android.ui.IApplication;

public final class AnalyticsTracker {
    private static GoogleAnalyticsTracker tracker = null;
    private static String currentPath = null;
    private static String basePath = "";
    private static String customPath = "";

    private AnalyticsTracker() {
    }

    public static void trackCurrentPage() {
        startSession(basePath);
    }

    /**
     * Any running session is stopped first, so at most one tracker is started at a time;
     * currentPath lets trackPage skip restarts when the path is unchanged.
     */
    private static void startSession(String path) {
        if(tracker != null) {
            stopSession();
        }

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(path, IApplication.getInstance());
        currentPath = path;
    }

    protected static void trackPage(String page, String label) {
        if(tracker != null) {
            IApplication application = IApplication.getInstance();
            String path = basePath;
            if(label != null && label.length() > 0) {
                path = customPath;
            }

            if(currentPath == null || !currentPath.equals(path)) {
                startSession(path);
            }

            if(page == null) {
                page = "";
            }

            if(!page.startsWith("")) {
                page = "" + page;
            }

            String fullPath = "" + application.getPackageName() + page;
            if(label != null && label.length() > 0) {
                tracker.b(label);
                fullPath = fullPath + "" + label;
            }

            tracker.trackPageView(fullPath);
            dispatchPending();
        }
    }

    public static void stopSession() {
        if(tracker != null) {
            tracker.stop();
        }

        tracker = null;
        currentPath = null;
    }

    public static void dispatchPending() {
        if(tracker != null) {
            tracker.dispatch();
        }
    }
}
