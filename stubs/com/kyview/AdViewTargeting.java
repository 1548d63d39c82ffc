/* Stand-in for the kyview ad SDK's static targeting settings: it only keeps them. */
package com.kyview;

public class AdViewTargeting
{
	public enum InstlSwitcher { CANCLOSED, UNCANCLOSED }

	public static InstlSwitcher instlSwitcherMode = InstlSwitcher.UNCANCLOSED;
	public static int adWidth, adHeight;

	public static void setInstlSwitcherMode(InstlSwitcher mode)
	{
		instlSwitcherMode = mode;
	}

	public static void setAdWidthHeight(int width, int height)
	{
		adWidth = width;
		adHeight = height;
	}
}
