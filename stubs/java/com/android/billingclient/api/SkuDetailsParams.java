/*
 * Stand-in for the Play Billing library (see BillingClient): a catalogue query: product ids and their type.
 */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
	final List<String> skus;
	final String type;

	private SkuDetailsParams(List<String> skus, String type) {
		this.skus = skus;
		this.type = type;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<String> skus;
		private String type;

		public Builder setSkusList(List<String> skus) {
			this.skus = skus;
			return this;
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(skus, type);
		}
	}
}
