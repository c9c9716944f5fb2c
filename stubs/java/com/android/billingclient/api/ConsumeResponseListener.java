/*
 * Stand-in for the Play Billing library (see BillingClient): the answer to a consumption.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
