/*
 * Drives InAppPurchaseManagerImpl against the billing client on the test classpath and checks what
 * reaches the Engine recorder, looked up by native method name. Each test starts from a reset
 * Engine and store, a manager for the launched activity, and a fresh RSA key that signs as the
 * store does. The billing client answers on the main looper, so each request is followed by idle()
 * before its Engine call is read. Purchases stay unpaid unless pay() installs a cashier.
 */
package com.e1c.mobile.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Launcher;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerImplTest {
	InAppPurchaseManagerImpl billing;
	KeyPair store;

	@Before
	public void setUp() throws Exception {
		// Engine and BillingClient keep static state between tests; clearing both first makes
		// counts such as the single NativeTaskFinish start from zero.
		Engine.reset();
		BillingClient.reset();
		Activity app = Launcher.start().get();
		billing = InAppPurchaseManagerImpl.getInstance(1, app);
		// Runs the posted connection callback so the client is ready before any test body.
		shadowOf(Looper.getMainLooper()).idle();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The public half, as Base64 of its X.509 encoding, is what validatePurchaseReceipt is
		// given in the paid test.
		generator.initialize(2048);
		store = generator.generateKeyPair();
	}

	@After
	public void tearDown() {
		BillingClient.reset();
	}

	/** The test-only paid switch: the store takes the payment and signs the purchase with its key. */
	void pay() {
		BillingClient.cashier = product -> {
			// purchaseState 0 reads as PURCHASED and acknowledged starts false; org.json writes a
			// slash as "\/", so the replace makes the signed text carry the token as "tok/en+1",
			// the form getPurchaseToken is checked against.
			String json = new JSONObject().put("orderId", "GPA.1").put("packageName", "com.e1c.mobile")
					.put("productId", product.getSku()).put("purchaseTime", 1_800_000_000_000L).put("purchaseState", 0)
					.put("purchaseToken", "tok/en+1").put("acknowledged", false).toString().replace("\\/", "/");
			try {
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(store.getPrivate());
				signer.update(json.getBytes());
				return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	static List<List<Object>> args(String method) {
		return Engine.calls(method).stream().map(call -> call.args).collect(java.util.stream.Collectors.toList());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void catalogueReachesTheEngine() {
		assertEquals(1, Engine.calls("NativeTaskFinish").size());
		assertTrue(billing.purchasesSupported());
		// no_such is not in the catalogue, so only coins_100 can come back.
		assertTrue(billing.queryPurchasesList(new String[] {"coins_100", "no_such"}, false));
		idle();
		assertEquals(2, Engine.calls("NativeTaskFinish").size());

		billing.getPurchasesList(false, new String[] {"coins_100", "no_such"});
		// Argument 1 of the first NativeQueryPurchases call carries the products found.
		SkuDetails[] found = (SkuDetails[]) Engine.calls("NativeQueryPurchases").get(0).args.get(1);
		assertEquals(1, found.length);
		assertEquals("coins_100", InAppPurchaseManagerImpl.getSku(found[0]));
		assertEquals("USD", InAppPurchaseManagerImpl.getPriceCurrencyCode(found[0]));
		assertNull(billing.getPubKeyFromRes());
	}

	@Test
	public void purchaseIsAnsweredUnpaid() {
		billing.queryPurchasesList(new String[] {"coins_100"}, false);
		idle();
		assertTrue(billing.queryPurchaseProcess("coins_100"));
		idle();
		// No cashier is installed, so the client answers USER_CANCELED and the engine hears false
		// as argument 1.
		assertEquals(false, Engine.calls("NativeFinishPurchase").get(0).args.get(1));
		assertFalse(billing.purchaseIsPurchased("coins_100"));
		// Refused for a product no catalogue query returned.
		assertFalse(billing.queryPurchaseProcess("no_such"));
	}

	@Test
	public void paidPurchaseIsStoredAcknowledgedValidatedAndConsumed() throws Exception {
		pay();
		billing.queryPurchasesList(new String[] {"coins_100"}, false);
		idle();
		billing.queryPurchaseProcess("coins_100");
		idle();
		List<Object> finished = Engine.calls("NativeFinishPurchase").get(0).args;
		// Arguments are 1L, the paid flag, the product id, the receipt (index 3) and a String
		// array holding the order id at index 1.
		assertEquals(List.of(1L, true, "coins_100"), finished.subList(0, 3));
		assertEquals("GPA.1", ((String[]) finished.get(4))[1]);
		assertTrue(billing.purchaseIsPurchased("coins_100"));

		String receipt = billing.getPurchaseReceipt("coins_100");
		assertEquals(receipt, finished.get(3));
		String key = Base64.getEncoder().encodeToString(store.getPublic().getEncoded());
		// Only the pair's own public key verifies the receipt; a fresh RSA key fails.
		assertTrue(billing.validatePurchaseReceipt(receipt, key));
		String wrong = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		assertFalse(billing.validatePurchaseReceipt(receipt, wrong));
		assertEquals("tok/en+1", InAppPurchaseManagerImpl.getPurchaseToken(billing.getReceiptData(receipt)));

		// After acknowledgement the client rewrites the owned purchase's JSON with acknowledged
		// true, which checkAcknowledged then reads.
		assertFalse(billing.checkAcknowledged("coins_100"));
		assertTrue(billing.queryAcknowledgeProcess("coins_100"));
		idle();
		assertEquals(List.of(List.of(1L, true)), args("NativeFinishAcknowledge"));
		assertTrue(billing.checkAcknowledged("coins_100"));

		// Consuming removes the purchase from what the client owns, so it no longer counts as
		// purchased.
		assertTrue(billing.queryConsumeProcess("coins_100"));
		idle();
		assertEquals(List.of(List.of(1L, true)), args("NativeFinishConsume"));
		assertFalse(billing.purchaseIsPurchased("coins_100"));
	}
}
