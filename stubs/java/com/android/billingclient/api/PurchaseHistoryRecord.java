/*
 * Stand-in for the Play Billing library (see BillingClient): a past purchase, read from its JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseHistoryRecord {
	private final JSONObject fields;

	public PurchaseHistoryRecord(String json) throws JSONException {
		this.fields = new JSONObject(json);
	}

	public String getSku() {
		return fields.optString("productId");
	}

	public String getPurchaseToken() {
		return fields.optString("purchaseToken");
	}

	public long getPurchaseTime() {
		return fields.optLong("purchaseTime");
	}
}
