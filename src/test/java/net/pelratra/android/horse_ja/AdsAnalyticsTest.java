/*
 * Starts Main the way the other tests do, on a temporary save folder, and checks what its startup
 * leaves behind: a running analytics session, a banner anchored at the bottom centre of the
 * content view, one interstitial shown with the closable switcher mode, and a banner that goes
 * away once Main is told the ad was closed.
 */
package net.pelratra.android.horse_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.kyview.AdViewStream;
import com.kyview.AdViewTargeting;
import com.kyview.screen.interstitial.AdInstlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ads and the analytics session as Main starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAnalyticsTest
{
    @Test
    public void mainAttachesBannerAndInterstitialAndRunsAnAnalyticsSession() throws Exception
    {
        // Taken before the start so that the lambda in the last wait can still read this tracker
        // after the runner is stopped.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        GameRunner run = GameRunner.fresh(true).start();
        try {
            assertTrue(tracker.running);
            assertEquals("", tracker.account);
            ViewGroup content = run.main.findViewById(android.R.id.content);
            // The loop keeps the last AdViewStream child; with none, banner stays null and the
            // next assertion fails with a NullPointerException.
            AdViewStream banner = null;
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof AdViewStream) {
                    banner = (AdViewStream) content.getChildAt(i);
                }
            }
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(1, AdInstlManager.last.shown);
            assertEquals(AdViewTargeting.InstlSwitcher.CANCLOSED, AdViewTargeting.instlSwitcherMode);
            run.main.onClosedAd();
            assertTrue(banner.isClosed());
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            // Stopping in finally ends the watcher thread and the server even when an assertion
            // above fails.
            run.stop();
        }
        // The session ends with the program.
        assertTrue(run.waitFor(() -> !tracker.running, 10000));
    }
}
