/*
 * The start: in place of the app's server and screens, this hands the shelf, the user's status and
 * the store catalogue (system properties "shelf", "user" and "store", defaults in stubs/) to the
 * app that Robolectric started from the manifest, and prints what the data layer makes of them.
 * Run by the README's start command only, not by the tests.
 */
package com.zenvalin.magazine.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenvalin.magazine.managers.InAppPurchaseManager;
import com.zenvalin.magazine.managers.IssueManager;
import com.zenvalin.magazine.managers.PurchaseManager;
import com.zenvalin.magazine.models.Issue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfExample {

	private static String read(String property, String fallback) throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getProperty(property, fallback))));
	}

	private static String names(List<Issue> issues) {
		StringBuilder names = new StringBuilder();
		for (Issue issue : issues) {
			names.append(" ").append(issue.getName());
		}
		return names.toString();
	}

	@Test
	public void start() throws Exception {
		InAppPurchaseManager.getInstance().setInAppPurchaseListener(new InAppPurchaseManager.InAppPurchaseListener() {
			public void onProductPurchased(String productId, TransactionDetails details) {
				System.out.println("callback onProductPurchased " + productId);
			}

			public void onPurchaseHistoryRestored() {
				System.out.println("callback onPurchaseHistoryRestored");
			}

			public void onBillingError(String productId, int errorCode, Throwable error) {
				System.out.println("callback onBillingError " + productId + " " + errorCode);
			}
		});
		IssueManager issueManager = IssueManager.getInstance();
		issueManager.setListener(new IssueManager.IssueManagerListener() {
			public void onIssuesListLoaded() {
				System.out.println("callback onIssuesListLoaded");
			}

			public void onIssuesPurchasedListLoaded(List<Issue> issues) {
				System.out.println("callback onIssuesPurchasedListLoaded" + names(issues));
			}

			public void onIssuesPriceLoaded(List<Issue> issues) {
				System.out.println("callback onIssuesPriceLoaded" + names(issues));
			}
		});
		// Delivers the store's bind and the purchase history that the app's start asked for.
		shadowOf(Looper.getMainLooper()).idle();

		issueManager.processData(new JSONArray(read("shelf", "stubs/shelf.json")));
		PurchaseManager.getInstance().processData(new JSONObject(read("user", "stubs/user.json")));
		PurchaseManager.getInstance().loadPurchasedData();
		issueManager.updateIssuePrice();

		for (Issue issue : issueManager.getIssues()) {
			System.out.println("issue " + issue.getID() + " " + issue.getName() + ": status " + issue.getStatus() + ", price " + issue.getPrice()
					+ ", purchased " + issue.isPurchased() + ", update available " + issue.isUpdateAvailable() + ", categories " + issue.getCategories());
		}
		System.out.println("categories " + issueManager.getCategories());
		for (SkuDetails sku : issueManager.getSubscriptionSkus()) {
			System.out.println("subscription " + sku.productId + " " + sku.priceText);
		}
		System.out.println("price cache " + issueManager.loadIssuesPrice());
	}
}
