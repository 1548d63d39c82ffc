/*
 * Stand-in for the AdView banner of the kyview ad SDK (no network, no ads): an empty View that
 * tells its listener what a real SDK would, so the game's ad hooks run.
 */
package com.kyview;

import android.content.Context;
import android.view.View;

import com.kyview.interfaces.AdViewInterface;

public class AdViewStream extends View
{
    private boolean closed;

    public AdViewStream(Context context, String appId)
    {
        super(context);
    }

    /** Sets the listener and reports that a (blank) banner was received. */
    public void setAdViewInterface(AdViewInterface listener)
    {
        listener.onReceivedAd(0, this);
        listener.onDisplayAd();
    }

    /** Closing hides the banner. */
    public void setClosed(boolean closed)
    {
        this.closed = closed;
        setVisibility(closed ? GONE : VISIBLE);
    }

    public boolean isClosed()
    {
        return closed;
    }
}
