/*
 * Stand-in for Google Play services (see GoogleApiClient): receives a call's outcome.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
