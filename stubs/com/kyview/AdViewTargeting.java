/* Stand-in for the kyview ad SDK's static targeting settings: it keeps the interstitial's mode. */
package com.kyview;

public class AdViewTargeting
{
    public enum InstlSwitcher { CANCLOSED, UNCANCLOSED }

    public static InstlSwitcher instlSwitcherMode = InstlSwitcher.UNCANCLOSED;

    public static void setInstlSwitcherMode(InstlSwitcher mode)
    {
        instlSwitcherMode = mode;
    }

    public static void setAdWidthHeight(int width, int height)
    {
    }
}
