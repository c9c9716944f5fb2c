/*
 * Stand-in for the Mobile Ads SDK's ad request (see MobileAds); the stand-in serves every request alike.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	/** The code of a failed load for a request that can't be served, such as an empty ad unit id. */
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	public static final class Builder {
		public Builder addTestDevice(String device) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
