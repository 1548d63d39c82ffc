/*
 * Stand-in for the analytics SDK's tracker: keeps what it was told (the session's path, the page
 * views and the custom labels), sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public String account;
	public boolean running;
	/** Page views tracked and not yet dispatched. */
	public final List<String> pending = new ArrayList<String>();
	/** Page views dispatched so far. */
	public final List<String> dispatched = new ArrayList<String>();
	public final List<String> labels = new ArrayList<String>();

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

	/** Tracks a page view. */
	public void a(String page)
	{
		pending.add(page);
	}

	/** Records a custom label for the next page view. */
	public void b(String label)
	{
		labels.add(label);
	}

	/** Dispatches the pending page views. */
	public boolean b()
	{
		dispatched.addAll(pending);
		pending.clear();
		return true;
	}

	/** Stops the session. */
	public void d()
	{
		running = false;
	}
}
