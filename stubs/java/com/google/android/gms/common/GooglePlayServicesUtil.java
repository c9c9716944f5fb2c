/*
 * Stand-in for Google Play services' availability check, which can't be had here: the services
 * count as present (their billing and location parts are stand-ins too).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
