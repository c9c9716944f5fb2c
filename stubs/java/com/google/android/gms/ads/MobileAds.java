/*
 * Stand-in for the Mobile Ads SDK's entry point, which can't be had here: initialize records the
 * app id it was given and does nothing else.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	static String appId;

	public static void initialize(Context context, String applicationId) {
		appId = applicationId;
	}
}
