/*
 * Stand-in for the Mobile Ads SDK's reward (see MobileAds): its type and amount.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
	String getType();

	int getAmount();
}
