/*
 * Stand-in for the Mobile Ads SDK's ad listener (see MobileAds): the events an ad reports.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdClicked() {
	}

	public void onAdImpression() {
	}
}
