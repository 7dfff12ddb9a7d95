/*
 * Feeds IssueManager shelf JSON, written with single quotes that org.json accepts, and checks
 * parsing, lookups, categories, statuses, the downloaded list, the price cache and callbacks.
 * Downloads are faked by writing ShelfStatus's preference directly, and StoreStandIn supplies
 * owned products and prices for the price tests.
 */
package com.zenvalin.magazine.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.anjlab.android.iab.v3.SkuDetails;
import com.zenvalin.magazine.models.Issue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class IssueManagerTest extends AppTestBase {
	/**
	 * Two paid issues; the price tests expect StoreStandIn to price issue_2027_01 at "$2.99" and
	 * issue_2027_02 at "3,49 €".
	 */
	private static final String PAID_SHELF = "[{'id':'1','name':'Jan','product_id':'issue_2027_01','unlock_type':'paid'},"
			+ "{'id':'2','name':'Feb','product_id':'issue_2027_02','unlock_type':'paid'}]";

	/** Records issue name to last-updated time in ShelfStatus, as a finished download does. */
	private static void recordDownloads(String lastUpdatedByName) {
		// File and key names must match ShelfStatus's constants; mode 0 is MODE_PRIVATE, and
		// commit() writes before processData runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("shelf_status", 0).edit().putString("issues_last_updated", lastUpdatedByName).commit();
	}

	@Test
	public void loadsTheShelf() throws Exception {
		recordDownloads("{'Read':1000}");
		issueManager.processData(new JSONArray("[{'id':'1','name':'Free','unlock_type':'free','last_updated':5,'categories':['b','A'],'screenshots':['s1'],'preview_urls':['u1']},"
				+ "{'id':'2','name':'Paid','product_id':'issue_2027_01','unlock_type':'paid','categories':['a']},"
				+ "{'id':'3','name':'Read','product_id':'issue_2027_02','unlock_type':'paid','last_updated':1200,'categories':['b']}]"));

		Issue free = issueManager.getIssueByName("Free");
		Issue read = issueManager.getIssueById("3");
		assertEquals("Paid", issueManager.getIssueByProductId("issue_2027_01").getName());
		assertEquals(2, issueManager.getIssuesByProductIds(new JSONArray("['issue_2027_01','issue_2027_02']")).size());
		assertEquals(3, issueManager.getIssues().size());
		assertEquals(List.of("s1"), free.getScreenShots());
		assertEquals(List.of("u1"), free.getPreviewUrls());
		// Categories from all issues are merged without duplicates and sorted case-sensitively: b,
		// A, a, b become A, a, b.
		assertEquals(List.of("A", "a", "b"), issueManager.getCategories());
		assertEquals("downloadable", free.getStatus());
		assertEquals("purchasable", issueManager.getIssueByName("Paid").getStatus());
		assertEquals("downloaded", read.getStatus());
		// Read has last_updated 1200 from the server and 1000 recorded, so it is downloaded with
		// an update available; Free has no record, so no update.
		assertTrue(read.isUpdateAvailable());
		assertFalse(free.isUpdateAvailable());
		assertEquals(List.of(read), issueManager.getDownloadedIssues());
		assertTrue(issueManager.isIssueDownloaded());
		assertTrue(issueManager.isHasPriceIssues());
		assertEquals(List.of("listLoaded"), events);
	}

	@Test
	public void aDownloadingIssueKeepsItsObject() throws Exception {
		JSONArray shelf = new JSONArray("[{'id':'1','name':'A'},{'id':'2','name':'B'}]");
		issueManager.processData(shelf);
		Issue downloading = issueManager.getIssueByName("A");
		Issue other = issueManager.getIssueByName("B");
		// Marking A downloading is what keeps its object through the second processData; B is
		// rebuilt as a new object.
		downloading.setStatus("downloading");

		issueManager.processData(shelf);

		assertSame(downloading, issueManager.getIssueByName("A"));
		assertNotSame(other, issueManager.getIssueByName("B"));
	}

	@Test
	public void aCachedPriceShowsOnAPaidIssue() throws Exception {
		// The price is cached before the shelf loads, so processData itself must read it back from
		// price.json.
		issueManager.saveIssuesPrice(new JSONObject("{'issue_2027_01':'$1.00'}"));
		issueManager.processData(new JSONArray(PAID_SHELF));
		assertEquals("$1.00", issueManager.getIssueByName("Jan").getPrice());

		// toRealPath resolves links so the path compares with the targets of /proc/self/fd, a
		// Linux listing of this process's open files.
		Path cache = RuntimeEnvironment.getApplication().getFileStreamPath("price.json").toPath().toRealPath();
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				try {
					// Fails if any descriptor still points at the cache, that is, a stream the
					// save or load left open; one closed while listing is skipped.
					assertNotEquals("still open: " + cache, cache, Files.readSymbolicLink(descriptor));
				} catch (IOException closedMeanwhile) {
				}
			}
		}
	}

	@Test
	public void anEntryThatIsNotJsonStopsAllSteps() throws Exception {
		issueManager.processData(new JSONArray("[{'id':'1','name':'A','categories':['x']}]"));
		events.clear();
		// The second entry is a string, not an object; the test expects no callback and the
		// earlier categories kept, so nothing from B may be applied.
		issueManager.processData(new JSONArray("[{'id':'2','name':'B','categories':['y']},'not json']"));
		assertEquals(List.of(), events);
		assertEquals(List.of("x"), issueManager.getCategories());
	}

	@Test
	public void loadsSubscriptionsWithProductsFirst() throws Exception {
		store().own("subs", "magazine_monthly");
		inAppPurchaseManager.restorePurchases();
		issueManager.processData(new JSONArray("[]"));

		List<String> ids = new ArrayList<>();
		for (SkuDetails sku : issueManager.getSubscriptionSkus()) {
			ids.add(sku.productId);
		}
		// magazine_year_pass is listed first although only magazine_monthly is owned, and the
		// owned one's transaction details are available.
		assertEquals(List.of("magazine_year_pass", "magazine_monthly"), ids);
		assertEquals("token.magazine_monthly", issueManager.getSubscriptionTransactionDetails("magazine_monthly").purchaseToken);
	}

	@Test
	public void updatesPricesFromTheStore() throws Exception {
		store().own("inapp", "issue_2027_02");
		inAppPurchaseManager.restorePurchases();
		issueManager.processData(new JSONArray(PAID_SHELF));

		issueManager.updateIssuePrice();

		Issue jan = issueManager.getIssueByName("Jan");
		Issue feb = issueManager.getIssueByName("Feb");
		assertEquals("$2.99", jan.getPrice());
		assertEquals("issue_2027_01", jan.getSku().productId);
		assertEquals("purchasable", jan.getStatus());
		// Feb is owned in StoreStandIn, so it becomes purchased and downloadable; Jan keeps
		// "purchasable" but gains the store price and SKU.
		assertTrue(feb.isPurchased());
		assertEquals("downloadable", feb.getStatus());
		JSONObject cache = issueManager.loadIssuesPrice();
		assertEquals("$2.99", cache.getString("issue_2027_01"));
		// The cache keeps each looked-up price in the store's own text, owned or not.
		assertEquals("3,49 €", cache.getString("issue_2027_02"));
		assertEquals(List.of("listLoaded", "priceLoaded Feb,Jan"), events);
	}

	@Test
	public void asksForAtMostTwentyPricesAtATime() throws Exception {
		JSONArray shelf = new JSONArray();
		for (int i = 0; i < 45; i++) {
			shelf.put(new JSONObject().put("id", "" + i).put("name", "I" + i).put("product_id", "p" + i).put("unlock_type", "paid"));
		}
		issueManager.processData(shelf);
		// Clears requests made while loading, so only those of updateIssuePrice are counted.
		store().skuRequests.clear();

		issueManager.updateIssuePrice();

		List<Integer> sizes = new ArrayList<>();
		for (List<String> request : store().skuRequests) {
			sizes.add(request.size());
		}
		// 45 product ids go out in chunks of at most 20: 20 + 20 + 5.
		assertEquals(List.of(20, 20, 5), sizes);
	}

	@Test
	public void unchangedPricesWriteNothing() throws Exception {
		issueManager.processData(new JSONArray(PAID_SHELF));
		issueManager.updateIssuePrice();
		File cache = RuntimeEnvironment.getApplication().getFileStreamPath("price.json");
		// A time of 0 marks the file; a rewrite by the second update would change it.
		assertTrue(cache.setLastModified(0));
		events.clear();

		issueManager.updateIssuePrice();

		assertEquals(0, cache.lastModified());
		// Unchanged prices also bring no price callback.
		assertEquals(List.of(), events);
	}

	@Test
	public void keepsTheDownloadedListAndResets() throws Exception {
		recordDownloads("{'Read':1}");
		issueManager.processData(new JSONArray("[{'id':'1','name':'A','categories':['x']},{'id':'2','name':'Read','product_id':'p','unlock_type':'paid'}]"));
		issueManager.processDataPurchased(new JSONArray("['p']"));
		Issue a = issueManager.getIssueByName("A");
		Issue read = issueManager.getIssueByName("Read");

		a.setStatus("downloaded");
		issueManager.updateDownloadedIssue(a);
		issueManager.updateDownloadedIssue(a);
		// Updating A twice adds it once, after Read, which was already downloaded, so the list
		// keeps insertion order.
		assertEquals(List.of(read, a), issueManager.getDownloadedIssues());
		read.setStatus("downloadable");
		// A status other than "downloaded" takes the issue off the list.
		issueManager.updateDownloadedIssue(read);
		assertEquals(List.of(a), issueManager.getDownloadedIssues());

		issueManager.deleteIssues();
		assertEquals(List.of(), issueManager.getIssues());
		assertEquals(List.of(), issueManager.getDownloadedIssues());
		assertEquals(List.of(), issueManager.getCategories());
		assertEquals(List.of(), issueManager.getSubscriptionSkus());
		assertFalse(issueManager.isHasPriceIssues());
		assertFalse(issueManager.isIssueDownloaded());
		assertFalse(issueManager.isIssuePurchased());
	}
}
