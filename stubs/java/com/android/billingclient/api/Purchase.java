/*
 * Stand-in for the Play Billing library (see BillingClient): a purchase, kept as the JSON the store
 * signed and its signature, and read from that JSON (purchaseState 0 is purchased, 4 pending).
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	/** The purchases of one type the store knows to be owned. */
	public static final class PurchasesResult {
		private final BillingResult result;
		private final List<Purchase> purchases;

		public PurchasesResult(BillingResult result, List<Purchase> purchases) {
			this.result = result;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return result.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}

	private final String json;
	private final String signature;
	private final JSONObject fields;

	public Purchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		this.fields = new JSONObject(json);
	}

	public String getOriginalJson() {
		return json;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return fields.optString("productId");
	}

	public String getOrderId() {
		return fields.optString("orderId");
	}

	public String getPackageName() {
		return fields.optString("packageName");
	}

	public long getPurchaseTime() {
		return fields.optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return fields.optString("purchaseToken");
	}

	public int getPurchaseState() {
		switch (fields.optInt("purchaseState", -1)) {
			case 0:
				return PurchaseState.PURCHASED;
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public boolean isAutoRenewing() {
		return fields.optBoolean("autoRenewing");
	}

	public boolean isAcknowledged() {
		return fields.optBoolean("acknowledged");
	}
}
