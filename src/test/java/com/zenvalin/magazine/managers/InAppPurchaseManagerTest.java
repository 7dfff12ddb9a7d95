/*
 * Exercises InAppPurchaseManager against StoreStandIn: most tests make StoreStandIn own products
 * and call restorePurchases(), then compare callbacks, recorded requests or the log file.
 */
package com.zenvalin.magazine.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvalin.magazine.utils.settings.AppConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class InAppPurchaseManagerTest extends AppTestBase {
	/**
	 * Used as the request code of a simulated activity result; handleActivityResult is expected to
	 * claim it.
	 */
	private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

	private void setActivity() {
		inAppPurchaseManager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void startsBoundToTheStore() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ApplicationManager);
		assertSame(app, ApplicationManager.getInstance());
		setActivity();
		assertTrue(inAppPurchaseManager.isInitialized());
		assertTrue(inAppPurchaseManager.isAvailable());
		assertTrue(inAppPurchaseManager.isOneTimePurchaseSupported());
		assertTrue(inAppPurchaseManager.isSubscriptionUpdateSupported());
		// The one start-up callback comes from the restore after binding.
		assertEquals(List.of("restored"), startEvents);
	}

	@Test
	public void buysAndSubscribesWithTheUserId() {
		setActivity();
		String userId = AppConfiguration.getUserId();

		inAppPurchaseManager.purchase("issue_2027_01");
		// The in-app payload is checked by prefix and suffix only, since it holds a further part
		// between product and user id; the subscription payload is exact.
		assertTrue(store().lastDeveloperPayload.startsWith("inapp:issue_2027_01:"));
		assertTrue(store().lastDeveloperPayload.endsWith(":" + userId));
		inAppPurchaseManager.subscribe("magazine_monthly");
		assertEquals("subs:magazine_monthly:" + userId, store().lastDeveloperPayload);

		// Both calls still end in StoreStandIn billing errors with code 101, the subscription's
		// with a null product id.
		assertEquals(List.of("error issue_2027_01 101", "error null 101"), events);
	}

	@Test
	public void refusesAPurchaseThatTheLicenceKeyCannotVerify() {
		// Response code 0 and well-formed purchase data, but a signature that the licence key does
		// not verify.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"issue_2027_01\",\"purchaseToken\":\"t\"}");

		assertTrue(inAppPurchaseManager.handleActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, result));

		// The result is claimed, yet the product stays unpurchased and exactly one error with a
		// null product id follows; its code is not pinned.
		assertFalse(inAppPurchaseManager.isPurchased("issue_2027_01"));
		assertEquals(1, events.size());
		assertTrue(events.get(0).startsWith("error null "));
	}

	@Test
	public void consumingAProductTheStoreDoesNotOwnFails() throws Exception {
		store().own("inapp", "issue_2027_02");
		inAppPurchaseManager.restorePurchases();
		// After the restore the manager holds issue_2027_02 while StoreStandIn no longer owns it,
		// so the consume reaches a store that disagrees.
		store().owned.clear();

		inAppPurchaseManager.consumePurchase("issue_2027_02");

		assertEquals(List.of("error null 8"), events);
	}

	@Test
	public void logsAFailedRestore() throws Exception {
		// An owned entry with empty purchase data makes the restore return false.
		store().owned.put("inapp", Map.of("broken", new JSONObject()));

		assertFalse(inAppPurchaseManager.restorePurchases());

		// LogManager's file sits in the app's files directory, where getFileStreamPath looks; the
		// check skips the timestamp at the line start.
		String log = new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("log.txt").toPath()));
		assertTrue(log.contains("\terror\tInAppManager - Restore Purchases failed\n"));
	}

	@Test
	public void answersStoreQueries() throws Exception {
		store().own("inapp", "issue_2027_01");
		store().own("subs", "magazine_monthly");
		inAppPurchaseManager.restorePurchases();

		assertEquals("subscription", inAppPurchaseManager.getProductType("magazine_monthly"));
		assertEquals("product", inAppPurchaseManager.getProductType("issue_2027_01"));
		// Unknown ids fall back to "product", price 0 and "USD".
		assertEquals("product", inAppPurchaseManager.getProductType("unknown"));
		assertEquals(2.99, inAppPurchaseManager.getProductPrice("issue_2027_01"), 1e-9);
		assertEquals(4.49, inAppPurchaseManager.getProductPrice("magazine_monthly"), 1e-9);
		assertEquals(0, inAppPurchaseManager.getProductPrice("unknown"), 0);
		// Currencies come from StoreStandIn's catalogue, so issue_2027_02 has one although it is
		// not owned.
		assertEquals("EUR", inAppPurchaseManager.getLocalePrice("issue_2027_02"));
		assertEquals("GBP", inAppPurchaseManager.getLocalePrice("magazine_monthly"));
		assertEquals("USD", inAppPurchaseManager.getLocalePrice("unknown"));
		assertEquals("$2.99", inAppPurchaseManager.getPurchaseSkuDetails("issue_2027_01").priceText);
		assertEquals("£4.49", inAppPurchaseManager.getSubscriptionSkuDetails("magazine_monthly").priceText);
		assertEquals(List.of("issue_2027_01"), inAppPurchaseManager.getListOwnedProducts());
		assertEquals(List.of("magazine_monthly"), inAppPurchaseManager.getListOwnedSubscriptions());
		assertEquals("token.issue_2027_01", inAppPurchaseManager.getPurchaseTransactionDetails("issue_2027_01").purchaseToken);
		assertTrue(inAppPurchaseManager.isPurchased("issue_2027_01"));
		assertFalse(inAppPurchaseManager.isPurchased("issue_2027_02"));
		assertTrue(inAppPurchaseManager.isSubscribed("magazine_monthly"));
		assertFalse(inAppPurchaseManager.isSubscribed("magazine_year_pass"));
	}

	@Test
	public void releasesBeforeAndAfterInitialize() throws Exception {
		// Reflection builds a second instance that is never initialized, so release() is tried
		// before initialize() without touching the shared one.
		Constructor<InAppPurchaseManager> constructor = InAppPurchaseManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance().release();

		inAppPurchaseManager.release();
		assertFalse(inAppPurchaseManager.isInitialized());
	}
}
