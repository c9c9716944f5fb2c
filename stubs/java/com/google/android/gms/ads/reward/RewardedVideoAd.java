/*
 * Stand-in for the Mobile Ads SDK's rewarded video (see MobileAds): it loads, then plays as a
 * full-screen placeholder for VIDEO_MILLIS; played to its end it grants one reward (REWARD_TYPE,
 * REWARD_AMOUNT), and closing it reports closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdPlaceholder;
import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {
	public static final long VIDEO_MILLIS = 1000;
	public static final String REWARD_TYPE = "coins";
	public static final int REWARD_AMOUNT = 1;

	private final Context context;
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public RewardedVideoAd(Context context) {
		this.context = context;
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		AdPlaceholder.load(adUnitId, () -> {
			loaded = true;
			listener.onRewardedVideoAdLoaded();
		}, listener::onRewardedVideoAdFailedToLoad);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable end = () -> {
			listener.onRewardedVideoCompleted();
			listener.onRewarded(new RewardItem() {
				@Override
				public String getType() {
					return REWARD_TYPE;
				}

				@Override
				public int getAmount() {
					return REWARD_AMOUNT;
				}
			});
		};
		AdPlaceholder.show(context, () -> {
			listener.onRewardedVideoAdOpened();
			listener.onRewardedVideoStarted();
			handler.postDelayed(end, VIDEO_MILLIS);
		}, () -> {
			handler.removeCallbacks(end);
			listener.onRewardedVideoAdClosed();
		});
	}
}
