/* Stand-in for the kyview ad SDK's banner listener: the callbacks the game overrides. */
package com.kyview.interfaces;

import android.view.View;

public interface AdViewInterface
{
    void onReceivedAd(int code, View view);

    void onReceivedAdFailed(String reason);

    void onClosedAd();

    void onClickAd();

    void onDisplayAd();
}
