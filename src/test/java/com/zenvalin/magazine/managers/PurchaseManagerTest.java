/*
 * Checks that PurchaseManager stores the user's subscription and opt-in flags through ShelfStatus,
 * restores store purchases, and marks shelf issues whose product ids the user bought.
 */
package com.zenvalin.magazine.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.ShelfStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class PurchaseManagerTest extends AppTestBase {
	private final PurchaseManager purchaseManager = PurchaseManager.getInstance();
	private final ShelfStatus shelfStatus = ShelfStatus.getInstance();

	@Test
	public void storesTheUserStatusAndRestoresPurchases() throws Exception {
		store().own("inapp", "issue_2027_01");

		purchaseManager.processData(new JSONObject("{'subscribed':true,'optin':{'registered':true,'validated':false},'issues':[]}"));

		// Rereads the preferences, so the assertions see what was saved, not only what is in
		// memory.
		shelfStatus.load();
		assertTrue(shelfStatus.getSubscribeStatus());
		assertTrue(shelfStatus.getOptinRegisteredStatus());
		assertFalse(shelfStatus.getOptinValidatedStatus());
		// The product owned in StoreStandIn reads as purchased, so processData also restored
		// purchases.
		assertTrue(inAppPurchaseManager.isPurchased("issue_2027_01"));
	}

	@Test
	public void aMissingKeyLeavesTheStatusUnsavedAndNullIsIgnored() throws Exception {
		// A null argument is expected to be ignored without throwing.
		purchaseManager.processData(null);
		purchaseManager.processData(new JSONObject("{'subscribed':true,'optin':{'registered':true}}"));

		assertTrue(purchaseManager.getIsSubscribed());
		shelfStatus.load();
		// Without "validated" the test expects getIsSubscribed true but nothing saved, so the
		// stored flag is still false after load().
		assertFalse(shelfStatus.getSubscribeStatus());
	}

	@Test
	public void marksPurchasedIssues() throws Exception {
		// A and B share p1, so one bought id marks both.
		issueManager.processData(new JSONArray("[{'id':'1','name':'A','product_id':'p1','unlock_type':'paid'},"
				+ "{'id':'2','name':'B','product_id':'p1','unlock_type':'paid'},{'id':'3','name':'C','product_id':'p2','unlock_type':'paid'}]"));
		purchaseManager.processData(new JSONObject("{'subscribed':false,'optin':{'registered':false,'validated':false},'issues':['p1']}"));

		purchaseManager.loadPurchasedData();

		Issue a = issueManager.getIssueByName("A");
		assertTrue(a.isPurchased());
		// Once purchased, paid issue A reads "downloadable" instead of "purchasable".
		assertEquals("downloadable", a.getStatus());
		assertFalse(issueManager.getIssueByName("C").isPurchased());
		assertTrue(issueManager.isIssuePurchased());
		assertEquals(List.of("listLoaded", "purchasedList A,B"), events);
	}

	@Test
	public void noMatchingIssueMakesNoCall() throws Exception {
		issueManager.processData(new JSONArray("[{'id':'1','name':'A','product_id':'p1','unlock_type':'paid'}]"));
		purchaseManager.processData(new JSONObject("{'subscribed':false,'optin':{'registered':false,'validated':false},'issues':['p9']}"));

		purchaseManager.loadPurchasedData();

		assertFalse(issueManager.isIssuePurchased());
		// No shelf issue has p9, so nothing is marked and no purchased-list callback comes.
		assertEquals(List.of("listLoaded"), events);
	}
}
