/*
 * Stand-in for the Play Billing library and its store, which can't be had here (this package). It
 * connects, serves the products of a small catalogue (stubs/resources/billing-catalogue.json), owns
 * what has been paid for, and answers every purchase as not paid: a purchase is paid only through
 * a Cashier that a test installs. Answers come later on the main looper, as the store's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	/** Takes the payment for a product and gives the store's signed purchase, or null when unpaid. */
	public interface Cashier {
		Purchase pay(SkuDetails product) throws JSONException;
	}

	/** Null: nothing is ever paid. */
	public static Cashier cashier;
	/** The store's owned purchases and their history, kept across clients as the store keeps them. */
	static final List<Purchase> owned = new ArrayList<>();
	static final List<Purchase> history = new ArrayList<>();

	/** A new store: no cashier, nothing owned or bought before. */
	public static void reset() {
		cashier = null;
		synchronized (owned) {
			owned.clear();
			history.clear();
		}
	}

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private static BillingResult ok() {
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void startConnection(BillingClientStateListener state) {
		main.post(() -> {
			ready = true;
			state.onBillingSetupFinished(ok());
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	/** The catalogue's products. */
	static List<SkuDetails> catalogue() {
		List<SkuDetails> products = new ArrayList<>();
		try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
			JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < items.length(); i++)
				products.add(new SkuDetails(items.getJSONObject(i).toString()));
		} catch (Exception e) {
			throw new IllegalStateException("the billing catalogue can't be read", e);
		}
		return products;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener response) {
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails product : catalogue())
			if (params.skus.contains(product.getSku()) && product.getType().equals(params.type))
				found.add(product);
		main.post(() -> response.onSkuDetailsResponse(ok(), found));
	}

	public Purchase.PurchasesResult queryPurchases(String type) {
		List<Purchase> ofType = new ArrayList<>();
		synchronized (owned) {
			for (Purchase purchase : owned)
				for (SkuDetails product : catalogue())
					if (product.getSku().equals(purchase.getSku()) && product.getType().equals(type))
						ofType.add(purchase);
		}
		return new Purchase.PurchasesResult(ok(), ofType);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		main.post(() -> {
			Purchase paid = null;
			try {
				paid = cashier == null ? null : cashier.pay(params.skuDetails);
			} catch (JSONException ignored) {
			}
			if (paid == null) {
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
				return;
			}
			synchronized (owned) {
				owned.add(paid);
				history.add(paid);
			}
			List<Purchase> purchases = new ArrayList<>();
			purchases.add(paid);
			listener.onPurchasesUpdated(ok(), purchases);
		});
		return ok();
	}

	private Purchase ownedWith(String token) {
		synchronized (owned) {
			for (Purchase purchase : owned)
				if (purchase.getPurchaseToken().equals(token))
					return purchase;
		}
		return null;
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener response) {
		Purchase purchase = ownedWith(params.purchaseToken);
		synchronized (owned) {
			owned.remove(purchase);
		}
		BillingResult result = purchase == null ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned") : ok();
		main.post(() -> response.onConsumeResponse(result, params.purchaseToken));
	}

	/** The owned purchase is kept acknowledged, its JSON saying so as the store's then does. */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener response) {
		Purchase purchase = ownedWith(params.purchaseToken);
		BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
		if (purchase != null) {
			try {
				Purchase acknowledged = new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(),
						purchase.getSignature());
				synchronized (owned) {
					owned.set(owned.indexOf(purchase), acknowledged);
				}
				result = ok();
			} catch (JSONException ignored) {
			}
		}
		BillingResult answer = result;
		main.post(() -> response.onAcknowledgePurchaseResponse(answer));
	}

	public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener response) {
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		synchronized (owned) {
			for (Purchase purchase : history)
				try {
					records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
				} catch (JSONException ignored) {
				}
		}
		main.post(() -> response.onPurchaseHistoryResponse(ok(), records));
	}
}
