/*
 * Stand-in for the analytics SDK's tracker: keeps the session it was told (its path and whether it
 * runs), sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker
{
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public String account;
    public boolean running;

    public static GoogleAnalyticsTracker getInstance()
    {
        return instance;
    }

    /** Starts a session under the given account path. */
    public void start(String account, Context context)
    {
        this.account = account;
        running = true;
    }

    /** Tracks a page view (not kept). */
    public void trackPageView(String page)
    {
    }

    /** A custom label for the next page view (not kept). */
    public void b(String label)
    {
    }

    /** Dispatches the pending page views: there are none here. */
    public boolean dispatch()
    {
        return true;
    }

    /** Stops the session. */
    public void stop()
    {
        running = false;
    }
}
