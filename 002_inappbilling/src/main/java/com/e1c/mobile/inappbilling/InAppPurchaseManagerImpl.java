/*
 * Bridges Google Play Billing to native code: native code calls the @Keep instance methods with
 * its handle, and results come back through the static native callbacks, often asynchronously. The
 * constructor connects the BillingClient, and once setup succeeds it opens two private
 * SharedPreferences stores: SKU detail JSON keyed by SKU, and owned-purchase receipts (original
 * JSON immediately followed by the signature) keyed by SKU. The expected order is getInstance,
 * wait for NativeTaskFinish, queryPurchasesList to cache details, and queryOwnedPurchasesList to
 * refresh receipts. Purchase, consume, acknowledge and the history-based receipt check then read
 * those two stores. The purchaseHistory field caches Play's history and is reset to null whenever
 * owned purchases are refreshed or a purchase update arrives with an OK result.
 */
package com.e1c.mobile.inappbilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener because the constructor registers this object with the
 * BillingClient, so the results of launchBillingFlow arrive in onPurchasesUpdated.
 */
public class InAppPurchaseManagerImpl implements PurchasesUpdatedListener {

    //region Static fields

    //region Native methods
    public static native void NativeTaskFinish(long nativeHandler);

    /**
     * Receives the cached details that getPurchasesList selects, in the order of the SKUs it was
     * asked for.
     */
    public static native void NativeQueryPurchases(long nativeHandler, SkuDetails[] skuDetails);

    /**
     * The receipt is the stored JSON plus signature, or null. Strings holds alternating key and
     * value entries, and extendedError carries the billing debug message or a fixed text.
     */
    public static native void NativeFinishPurchase(long nativeHandler, boolean resultOk, String productId, String receipt, String[] strings, String extendedError);

    /**
     * Receives true only after a successful consume has also removed the local receipt, and false
     * when Play rejected the consume.
     */
    public static native void NativeFinishConsume(long nativeHandler, boolean doNotClean);

    /**
     * Receives whether the pending receipt matched a record in Play's purchase history.
     */
    public static native void NativeReceiptValidationFinish(long nativeHandler, boolean inPurchaseHistory);

    /**
     * Receives true when Play accepted the acknowledgement and the stored receipts were rewritten.
     */
    public static native void NativeFinishAcknowledge(long nativeHandler, boolean resultOk);
    //endregion

    //region Getters
    @Keep
    public static String getSku(SkuDetails skuDetails) {
        // This class never calls these static accessors itself; they let native code read fields
        // of the SkuDetails and Purchase objects it receives, and @Keep keeps the shrinker from
        // removing them.
        return skuDetails.getSku();
    }

    @Keep
    public static String getTitle(SkuDetails skuDetails) {
        return skuDetails.getTitle();
    }

    @Keep
    public static String getDescription(SkuDetails skuDetails) {
        return skuDetails.getDescription();
    }

    @Keep
    public static long getPriceAmountMicros(SkuDetails skuDetails) {
        // The Billing library gives prices in micro-units, so 1.99 arrives as 1990000.
        return skuDetails.getPriceAmountMicros();
    }

    @Keep
    public static String getPriceCurrencyCode(SkuDetails skuDetails) {
        return skuDetails.getPriceCurrencyCode();
    }

    @Keep
    public static boolean isAutoRenewing(Purchase purchase) {
        return purchase.isAutoRenewing();
    }

    @Keep
    public static String getOrderId(Purchase purchase) {
        return purchase.getOrderId();
    }

    @Keep
    public static String getPackageName(Purchase purchase) {
        return purchase.getPackageName();
    }

    @Keep
    public static String getSku(Purchase purchase) {
        return purchase.getSku();
    }

    @Keep
    public static long getPurchaseTime(Purchase purchase) {
        return purchase.getPurchaseTime();
    }

    @Keep
    public static int getPurchaseState(Purchase purchase) {
        // Returns a Purchase.PurchaseState constant; only PURCHASED counts as owned elsewhere in
        // this class.
        return purchase.getPurchaseState();
    }

    @Keep
    public static String getPurchaseToken(Purchase purchase) {
        return purchase.getPurchaseToken();
    }
    //endregion

    //endregion

    public BillingClient billingClient;

    /**
     * Set to null by dispose; the setup callback checks it to detect a dispose that ran before
     * setup finished.
     */
    public Activity activity;
    /**
     * Passed back on every native callback; dispose sets it to 0, and callbacks that arrive
     * afterwards still pass that 0.
     */
    public long nativeHandle;

    /**
     * Holds SKU detail JSON written by queryPurchasesList. It stays null until billing setup
     * returns OK, so the methods that read it need setup to have succeeded.
     */
    public SharedPreferences skuDetailsPrefs;
    /**
     * Holds one receipt per SKU; contains(sku) is this class's notion of ownership.
     */
    public SharedPreferences ownedPurchasesPrefs;

    /**
     * A null value means there is no cached history, which forces validatePurchaseReceiptOld to
     * query Play again.
     */
    public List<PurchaseHistoryRecord> purchaseHistory;
    /**
     * The receipt under validation, read by isInPurchaseHistory when the history query completes.
     */
    public Purchase pendingPurchase;

    //region Common methods

    @Keep
    public static InAppPurchaseManagerImpl getInstance(long inNativeHandle, Activity inActivity) {
        // Returns null when Google Play services is unavailable, so the native caller must handle
        // a null instance.
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(inActivity);

        if (result != ConnectionResult.SUCCESS) {
            return null;
        } else {
            return new InAppPurchaseManagerImpl(inNativeHandle, inActivity);
        }
    }

    public InAppPurchaseManagerImpl(long inNativeHandle, Activity inActivity) {

        nativeHandle = inNativeHandle;
        activity = inActivity;

        // Because pending purchases are enabled, a purchase can arrive in the PENDING state;
        // onPurchasesUpdated reports it as not successful and does not store it.
        billingClient = BillingClient.newBuilder(inActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The connection is set up asynchronously; the preferences fields stay null until
        // onBillingSetupFinished runs, so native code should wait for NativeTaskFinish.
        billingClient.startConnection(new BillingClientStateListener() {
            // No reconnection is attempted here; purchasesSupported reports the client's
            // readiness.
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // Activity is null only after dispose; then no native callback is sent and dispose
                // runs again.
                if (activity != null) {

                    // On a non-OK setup NativeTaskFinish still fires but both stores stay null.
                    // For example, for package p they would be named "p_purchasesInfo" and
                    // "p_ownedPurchasesInfo".
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        skuDetailsPrefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName()
                                + "_purchasesInfo", Activity.MODE_PRIVATE);
                        ownedPurchasesPrefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName()
                                + "_ownedPurchasesInfo", Activity.MODE_PRIVATE);
                    }

                    NativeTaskFinish(nativeHandle);
                } else {
                    dispose();
                }
            }
        });
    }

    /**
     * Synchronously reads Play's cached purchases of one type and puts each PURCHASED one into the
     * caller's editor; the caller must commit. Pending purchases are skipped. With skuInApps null,
     * every PURCHASED purchase is stored unchecked. Otherwise unacknowledged ones are stored and
     * collected only if doNotValidate is set or the signature checks out, while acknowledged ones
     * are stored unchecked.
     */
    @SuppressLint("ApplySharedPref")
    public final void storeOwnedPurchases(SharedPreferences.Editor editor,
                                          final String skuType,
                                          final ArrayList<String> skuInApps,
                                          final boolean doNotValidate) {

        final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
        final List<Purchase> purchasesList;

        if (purchasesResult != null
                && purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchasesResult.getPurchasesList() != null) {

            purchasesList = purchasesResult.getPurchasesList();

            for (Purchase currentPurchase : purchasesList) {

                if (currentPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (skuInApps != null && !currentPurchase.isAcknowledged()) {
                        if (doNotValidate || verifySignature(currentPurchase, getPubKeyFromRes())) {
                            skuInApps.add(currentPurchase.getSku());
                            // A SKU seen twice, including once per type across two calls with the
                            // same editor, keeps the last receipt written.
                            editor.putString(currentPurchase.getSku(), currentPurchase.getOriginalJson() + currentPurchase.getSignature());
                        }
                    } else {
                        editor.putString(currentPurchase.getSku(), currentPurchase.getOriginalJson() + currentPurchase.getSignature());
                    }
                }
            }
        }
    }

    /**
     * Returns null when the SKU was never cached or its JSON fails to parse; callers treat null as
     * an unknown SKU.
     */
    public final SkuDetails loadSkuDetails(String sku) {

        SkuDetails skuDetails = null;

        try {
            // The "" default marks a missing key, which the isEmpty check turns into null.
            String json = skuDetailsPrefs.getString(sku, "");

            if (!json.isEmpty()) {
                skuDetails = new SkuDetails(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skuDetails;
    }

    /**
     * Decodes the Base64 signature and the X.509 RSA public key, then verifies SHA1withRSA over
     * the exact stored JSON bytes. Any exception, such as a null key from getPubKeyFromRes or bad
     * Base64, yields false rather than propagating.
     */
    public final boolean verifySignature(Purchase purchase, String publicKeyBase64) {
        boolean result = false;
        PublicKey pubKey;
        Signature signature;
        byte[] signatureBytes;
        byte[] publicKeyBytes;

        try {
            signatureBytes = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
            publicKeyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
            signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(pubKey);
            signature.update(purchase.getOriginalJson().getBytes());
            result = signature.verify(signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ends the connection and clears the handle and activity. Methods that dereference
     * billingClient or activity must not be called afterwards.
     */
    @Keep
    public void dispose() {

        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        nativeHandle = 0;
        activity = null;
    }

    /**
     * Uses the activity, so it is only valid before dispose.
     */
    @Keep
    public boolean connectedToInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return (activeNetwork != null && activeNetwork.isConnected());
    }

    @Keep
    public boolean purchasesSupported() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Answers from the local store only, so it reflects the last refresh, purchase or consume
     * rather than Play's current state.
     */
    @Keep
    public boolean purchaseIsPurchased(String sku) {
        return ownedPurchasesPrefs.contains(sku);
    }

    /**
     * Replies through NativeQueryPurchases rather than a return value, using only cached details.
     * For example, with SKUs {a, b, c}, b owned, ignoreOwnedItems true and c never fetched, native
     * code receives details for a only.
     */
    @Keep
    public void getPurchasesList(boolean ignoreOwnedItems, String[] skuInApps) {

        String tempSku;
        SkuDetails currentSku;
        ArrayList<SkuDetails> skuDetailsArrayList = new ArrayList<>();

        for (final String theString : skuInApps) {

            tempSku = theString;

            if (ignoreOwnedItems && ownedPurchasesPrefs.contains(tempSku)) {
                continue;
            }

            currentSku = loadSkuDetails(tempSku);

            if (currentSku != null) {
                skuDetailsArrayList.add(currentSku);
            }
        }

        final SkuDetails[] details = skuDetailsArrayList.toArray(new SkuDetails[skuDetailsArrayList.size()]);
        NativeQueryPurchases(nativeHandle, details);
    }

    /**
     * Returns false with no callback when the client is not ready. Otherwise it returns true and
     * later fires NativeTaskFinish whether or not the query succeeded. On failure the previous
     * cache is kept, and SKUs Play did not return keep any earlier entry.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public boolean queryPurchasesList(String[] skus, boolean isSubscription) {
        if (billingClient.isReady()) {

            List<String> skuList = new ArrayList<>(Arrays.asList(skus));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null) {

                    final SharedPreferences.Editor editor = skuDetailsPrefs.edit();

                    for (SkuDetails skuDetails : skuDetailsList) {
                        editor.putString(skuDetails.getSku(), skuDetails.getOriginalJson());
                    }

                    // Commit writes synchronously before native code is told the task finished.
                    editor.commit();
                }

                NativeTaskFinish(nativeHandle);
            });

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the receipt store from Play's cached INAPP and SUBS purchases. Returns the SKUs of
     * unacknowledged purchases that passed validation when getNotAcknowledgedInApps is set;
     * otherwise, when none were found or the client is not ready, it returns null.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public String[] queryOwnedPurchasesList(boolean getNotAcknowledgedInApps, boolean doNotValidate) {

        if (billingClient.isReady()) {

            final ArrayList<String> skuInApps;

            if (getNotAcknowledgedInApps) {
                skuInApps = new ArrayList<>();
            } else {
                skuInApps = null;
            }

            // Drops the cached history so the next history-based validation queries Play afresh.
            purchaseHistory = null;

            final SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();

            // Editor.clear is applied before the puts at commit, so the store ends up with exactly
            // what the two calls below add.
            editor.clear();

            // Both calls share skuInApps, so the returned array can include subscription SKUs as
            // well as in-app ones.
            storeOwnedPurchases(editor, BillingClient.SkuType.INAPP, skuInApps, doNotValidate);
            storeOwnedPurchases(editor, BillingClient.SkuType.SUBS, skuInApps, doNotValidate);

            editor.commit();

            if (skuInApps != null && !skuInApps.isEmpty()) {
                String[] retArray = skuInApps.toArray(new String[skuInApps.size()]);
                return retArray;
            }
        }

        return null;
    }

    /**
     * Needs details cached by queryPurchasesList. True means the flow started and its outcome
     * arrives in onPurchasesUpdated. On false, NativeFinishPurchase has already reported the
     * failure, with "Unknown SKU" when no details are cached.
     */
    @Keep
    public boolean queryPurchaseProcess(String sku) {
        SkuDetails skuDetails;
        BillingResult billingResult;

        if ((skuDetails = loadSkuDetails(sku)) != null) {
            BillingFlowParams purchaseParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();

            billingResult = billingClient.launchBillingFlow(activity, purchaseParams);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                return true;
            } else {
                NativeFinishPurchase(
                        nativeHandle,
                        false,
                        sku,
                        null,
                        new String[]{},
                        billingResult.getDebugMessage()
                );
            }
        } else {
            NativeFinishPurchase(
                    nativeHandle,
                    false,
                    sku,
                    null,
                    new String[]{},
                    "Unknown SKU"
            );
        }

        return false;
    }

    /**
     * Sends one NativeFinishPurchase per purchase in the list. With an OK result, a PURCHASED
     * purchase is stored, and each purchase reports its state with its receipt. With any other
     * result, each purchase gets a null receipt and the debug message. A null or empty list, for
     * example when the user cancels, produces a single call with an empty product id.
     */
    @Override
    @SuppressLint("ApplySharedPref")
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        boolean purchaseResult = false;
        String[] bonusArgs = new String[]{};

        if (purchases != null && !purchases.isEmpty()) {
            // empty the list when any purchase finished
            // so next time we'll do real check from Google server
            for (Purchase purchase : purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchaseHistory = null;
                    purchaseResult = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                    if (purchaseResult) {
                        SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                        String signature = purchase.getSignature();
                        // Stored under its SKU so consume, acknowledge and getPurchaseReceipt can
                        // find its token and receipt.
                        editor.putString(purchase.getSku(), purchase.getOriginalJson() + signature);
                        editor.commit();
                        SkuDetails skuDetails = loadSkuDetails(purchase.getSku());
                        assert skuDetails != null;
                        // Six key and value pairs in a flat array; the price is the formatted
                        // string from details cached by queryPurchasesList, and PaymentQuantity is
                        // always empty.
                        bonusArgs = new ArrayList<String>() {{
                            add("TransactionId");
                            add(purchase.getOrderId());
                            add("ProductId");
                            add(purchase.getSku());
                            add("LocalizedTitle");
                            add(skuDetails.getTitle());
                            add("CurrencyCode");
                            add(skuDetails.getPriceCurrencyCode());
                            add("ProductPrice");
                            add(skuDetails.getPrice());
                            add("PaymentQuantity");
                            add("");
                        }}.toArray(new String[0]);
                    }
                    NativeFinishPurchase(
                            nativeHandle,
                            purchaseResult,
                            purchase.getSku(),
                            purchase.getOriginalJson() + purchase.getSignature(),
                            bonusArgs,
                            null
                    );
                } else {
                    NativeFinishPurchase(
                            nativeHandle,
                            purchaseResult,
                            purchase.getSku(),
                            null,
                            bonusArgs,
                            billingResult.getDebugMessage());
                }
            }
        } else {
            NativeFinishPurchase(
                    nativeHandle,
                    purchaseResult,
                    "",
                    null,
                    bonusArgs,
                    null
            );
        }

    }

    /**
     * Returns false with no callback when no receipt is stored for the product. Otherwise it
     * consumes by the token parsed from the stored receipt. Only a successful consume removes the
     * local receipt, so a failed consume leaves the product owned locally.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public boolean queryConsumeProcess(final String productId) {

        if (ownedPurchasesPrefs.contains(productId)) {

            final String purchase = ownedPurchasesPrefs.getString(productId, null);

            Purchase purchaseData = parsePurchase(purchase);

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseData.getPurchaseToken())
                            .build();

            billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                    editor.remove(productId);
                    editor.commit();

                    NativeFinishConsume(nativeHandle, true);
                } else {
                    NativeFinishConsume(nativeHandle, false);
                }
            });

            return true;
        }

        return false;
    }

    // The stored receipt is the original JSON immediately followed by its signature
    public static Purchase parsePurchase(String data) {

        Purchase result = null;
        JSONObject jo;

        try {
            // The JSON ends at its last '}', which a Base64 signature never holds; it is kept as
            // stored, since re-serialising it (org.json escapes '/') would change the signed text.
            int end = data.lastIndexOf('}') + 1;
            // The JSONObject is built only to make unparseable text throw, which the catch turns
            // into a null result. For example, data without any '}' gives end 0 and an empty
            // string.
            jo = new JSONObject(data.substring(0, end));

            // For stored data such as {"orderId":"x"}AbC= the first part is the JSON and AbC= is
            // the signature.
            result = new Purchase(data.substring(0, end), data.substring(end));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the acknowledged flag as it was when the receipt was stored, not Play's live state.
     */
    @Keep
    public boolean checkAcknowledged(String productId) {
        if (ownedPurchasesPrefs.contains(productId)) {
            return parsePurchase(ownedPurchasesPrefs.getString(productId, null)).isAcknowledged();
        } else {
            return false;
        }
    }

    /**
     * Acts only on a stored receipt that is PURCHASED and not yet acknowledged; otherwise it
     * returns false and sends no callback. On success it drops the old receipt and re-reads owned
     * purchases of the SKU's type, so the stored copy picks up the acknowledged flag. This needs
     * the SKU's details to be cached.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public boolean queryAcknowledgeProcess(final String productId) {
        if (ownedPurchasesPrefs.contains(productId)) {
            final String purchase = ownedPurchasesPrefs.getString(productId, null);
            final Purchase purchaseObject = parsePurchase(purchase);
            if (purchaseObject.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && !purchaseObject.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseObject.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SkuDetails skuDetails = loadSkuDetails(productId);
                        assert skuDetails != null;
                        SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                        editor.remove(productId);
                        // With skuInApps null, every PURCHASED purchase of that type is rewritten
                        // without a signature check.
                        storeOwnedPurchases(editor, skuDetails.getType(), null, false);
                        editor.commit();

                        NativeFinishAcknowledge(nativeHandle, true);
                    } else {
                        NativeFinishAcknowledge(nativeHandle, false);
                    }
                });

                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when no receipt is stored for the SKU.
     */
    @Keep
    public String getPurchaseReceipt(String sku) {

        String result;

        result = ownedPurchasesPrefs.getString(sku, "");

        return result;
    }

    @Keep
    public Purchase getReceiptData(String receipt) {
        return parsePurchase(receipt);
    }

    /**
     * Looks the key up by resource name at runtime, so an app without a google_inapps_key string
     * gets null, and verifySignature then returns false.
     */
    @Keep
    public String getPubKeyFromRes() {
        String key = null;
        Resources resources = activity.getResources();
        int key_res_id = resources.getIdentifier("google_inapps_key", "string", activity.getPackageName());
        if (key_res_id != 0) {
            try {
                key = resources.getString(key_res_id);
            } catch (Resources.NotFoundException e) {
                /* No key stored */
            }
        }
        return key;
    }

    //region Play Market receipt validation

    @Keep
    public void validatePurchaseReceiptOld(String receipt) {
        pendingPurchase = parsePurchase(receipt);
        if (purchaseHistory == null) {
            SkuDetails skuDetails = loadSkuDetails(pendingPurchase.getSku());
            billingClient.queryPurchaseHistoryAsync(skuDetails.getType(), (billingResult, list) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null) {
                    purchaseHistory = list;
                }
                NativeReceiptValidationFinish(nativeHandle, isInPurchaseHistory());
            });
        } else {
            NativeReceiptValidationFinish(nativeHandle, isInPurchaseHistory());
        }
    }

    /**
     * A record matches only when SKU, purchase token and purchase time all equal those of
     * pendingPurchase.
     */
    public boolean isInPurchaseHistory() {
        if (purchaseHistory != null && pendingPurchase != null) {
            for (PurchaseHistoryRecord record : purchaseHistory) {
                if (record.getSku().compareTo(pendingPurchase.getSku()) == 0
                        && record.getPurchaseToken().compareTo(pendingPurchase.getPurchaseToken()) == 0
                        && record.getPurchaseTime() == pendingPurchase.getPurchaseTime()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Purely local: verifies the receipt's signature against the caller's Base64 key, with no
     * network call.
     */
    @Keep
    public boolean validatePurchaseReceipt(String receipt, String publicKey) {
        return verifySignature(parsePurchase(receipt), publicKey);
    }

    //endregion
}
