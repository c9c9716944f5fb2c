/*
 * Part of the native engine's stand-in (see Engine): answers InAppPurchaseManagerImpl's native methods by recording
 * each call.
 */
package stubs.engine;

import com.android.billingclient.api.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records each of InAppPurchaseManagerImpl's native calls and nothing more: it keeps no purchase,
 * query or consume state, and no method answers back.
 */
@Implements(className = "com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl", isInAndroidSdk = false)
public class ShadowInAppPurchaseManagerImpl {
	private static final String CLS = "InAppPurchaseManagerImpl";

	@Implementation
	protected static void NativeTaskFinish(long nativeHandler) {
		Engine.record(CLS, "NativeTaskFinish", nativeHandler);
	}

	@Implementation
	protected static void NativeQueryPurchases(long nativeHandler, SkuDetails[] skuDetails) {
		Engine.record(CLS, "NativeQueryPurchases", nativeHandler, skuDetails);
	}

	@Implementation
	protected static void NativeFinishPurchase(long nativeHandler, boolean resultOk, String productId, String receipt, String[] strings, String extendedError) {
		Engine.record(CLS, "NativeFinishPurchase", nativeHandler, resultOk, productId, receipt, strings, extendedError);
	}

	@Implementation
	protected static void NativeFinishConsume(long nativeHandler, boolean doNotClean) {
		Engine.record(CLS, "NativeFinishConsume", nativeHandler, doNotClean);
	}

	@Implementation
	protected static void NativeReceiptValidationFinish(long nativeHandler, boolean inPurchaseHistory) {
		Engine.record(CLS, "NativeReceiptValidationFinish", nativeHandler, inPurchaseHistory);
	}

	@Implementation
	protected static void NativeFinishAcknowledge(long nativeHandler, boolean resultOk) {
		Engine.record(CLS, "NativeFinishAcknowledge", nativeHandler, resultOk);
	}
}
