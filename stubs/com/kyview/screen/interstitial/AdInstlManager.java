/*
 * Stand-in for the kyview ad SDK's interstitial manager (no network, nothing shown): requestAndshow
 * tells the listener that the interstitial was displayed, as a real SDK would once an ad arrives.
 */
package com.kyview.screen.interstitial;

import android.app.Activity;

import com.kyview.interfaces.AdInstlInterface;

public class AdInstlManager
{
    /** The last manager made. */
    public static AdInstlManager last;
    private AdInstlInterface listener;
    public int shown;

    public AdInstlManager(Activity activity, String appId)
    {
        last = this;
    }

    public void setAdInstlInterface(AdInstlInterface listener)
    {
        this.listener = listener;
    }

    public void requestAndshow()
    {
        shown++;
        if (listener != null) {
            listener.onDisplayAd();
        }
    }
}
