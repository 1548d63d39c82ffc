/* Stand-in for the kyview ad SDK's interstitial listener: the callbacks the game overrides. */
package com.kyview.interfaces;

public interface AdInstlInterface
{
    void onDisplayAd();

    void onAdDismiss();

    void onClickAd();
}
