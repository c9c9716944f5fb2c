/*
 * Stand-in for the Play Billing library (see BillingClient): a product of the catalogue, kept as
 * its JSON and read from it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	private final String json;
	private final JSONObject fields;

	public SkuDetails(String json) throws JSONException {
		this.json = json;
		this.fields = new JSONObject(json);
	}

	public String getOriginalJson() {
		return json;
	}

	public String getSku() {
		return fields.optString("productId");
	}

	public String getType() {
		return fields.optString("type");
	}

	public String getTitle() {
		return fields.optString("title");
	}

	public String getDescription() {
		return fields.optString("description");
	}

	public String getPrice() {
		return fields.optString("price");
	}

	public long getPriceAmountMicros() {
		return fields.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return fields.optString("price_currency_code");
	}
}
