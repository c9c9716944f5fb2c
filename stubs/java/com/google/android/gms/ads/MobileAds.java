/*
 * Stand-in for the Mobile Ads SDK, which can't be had here (this package and .reward): ads load on
 * the main looper (an empty ad unit id fails), show a plain "Ad" placeholder and report opened and
 * closed; a rewarded video played to its end grants one reward.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	public static void initialize(Context context, String applicationId) {
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd(context);
	}
}
