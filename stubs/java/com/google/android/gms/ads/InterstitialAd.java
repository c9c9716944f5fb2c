/*
 * Stand-in for the Mobile Ads SDK's interstitial (see MobileAds): it loads, then shows a full-screen
 * placeholder, reporting opened and, when the person closes it, closed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdPlaceholder.load(adUnitId, () -> {
			loaded = true;
			listener.onAdLoaded();
		}, listener::onAdFailedToLoad);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		AdPlaceholder.show(context, listener::onAdOpened, listener::onAdClosed);
	}
}
