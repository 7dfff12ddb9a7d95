/*
 * Keeps the in-memory catalogue of magazine issues, keyed by issue name, and derives from it a
 * sorted category list, the downloaded issues, the paid product ids and the subscription SKU
 * details. processData takes a fresh issue JSON array. It parses each issue and applies cached
 * prices from the local price.json file and the shelf status. It then fetches subscription SKUs
 * through InAppPurchaseManager, notifies the listener and rebuilds the categories.
 * updateIssuePrice reads the paid product ids gathered by processData, so it must run after
 * processData or deleteIssues. It queries store prices in batches, saves changed prices to
 * price.json and reports the changed issues. processDataPurchased marks as purchased every issue
 * matching a JSON array of product ids.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.ShelfStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueManager {
	/**
	 * Created eagerly; the constructor is public, so other instances with separate state can also
	 * be made.
	 */
	private static final IssueManager ourInstance = new IssueManager();
	/**
	 * Lives in the app's private files directory and holds a JSON object that maps product id to
	 * price text.
	 */
	private final String LOCAL_DATA_ISSUES_PRICE_FILE = "price.json";

	private List<SkuDetails> subscriptionSkus;
	private ArrayList<String> purchaseProductIds;
	private List<String> categories;
	private List<Issue> downloadedIssues;
	/**
	 * These three flags only ever become true during processing. Only deleteIssues resets them, so
	 * they stay true across later processData calls.
	 */
	boolean isIssueDownloaded;
	boolean isIssuePurchased;
	boolean isHasPriceIssues;

	private IssueManagerListener mListener;
	/**
	 * Keyed by issue name, so a later issue with the same name replaces an earlier one.
	 */
	private ConcurrentHashMap<String, Issue> issueMap;

	public void setListener(IssueManagerListener listener) {
		mListener = listener;
	}

	public static IssueManager getInstance() {
		return ourInstance;
	}

	public IssueManager() {
		issueMap = new ConcurrentHashMap<>();
		downloadedIssues = new ArrayList<>();
		isIssueDownloaded = false;
		isIssuePurchased = false;
		isHasPriceIssues = false;
	}

	public void deleteIssues() {
		// Assigns new collections instead of clearing the old ones, so lists already handed out
		// keep their old contents.
		issueMap = new ConcurrentHashMap<>();
		downloadedIssues = new ArrayList<>();
		categories = new ArrayList<>();
		purchaseProductIds = new ArrayList<>();
		subscriptionSkus = new ArrayList<>();
		isIssueDownloaded = false;
		isIssuePurchased = false;
		isHasPriceIssues = false;
	}

	public void processData(JSONArray issues) {
		if (issues == null) {
			return;
		}
		// A JSONException in any issue stops the remaining steps. Issues parsed before it stay in
		// the map, while subscriptions and categories are not refreshed.
		try {
			updateData(issues);
			updateIssueSubscriptions();
			extractIssuesCategories();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void processDataPurchased(JSONArray issues) {
		if (issues == null) {
			return;
		}
		try {
			List<Issue> issues_purchased_list = new ArrayList<>();
			for (int i = 0; i < issues.length(); i++) {
				// Every issue that shares a product id is marked. A product id repeated in the
				// array adds the same issue to the list twice.
				for (Issue purchaseIssue : getIssuesByProductId(issues.getString(i))) {
					if (purchaseIssue != null) {
						purchaseIssue.setPurchased(true);
						purchaseIssue.setStatus(purchaseIssue.getIssueStatus());
						issues_purchased_list.add(purchaseIssue);
					}
				}
			}
			// The listener is told only when at least one issue matched.
			if (issues_purchased_list.size() > 0) {
				isIssuePurchased = true;
				if (mListener != null) {
					mListener.onIssuesPurchasedListLoaded(issues_purchased_list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateData(JSONArray issues) throws JSONException {
		// Shelf status is loaded first so the lastUpdatedForIssue comparison below reads current
		// data.
		ShelfStatus.getInstance().load();
		// Both lists are rebuilt on each call, but issueMap is not, so issues missing from the new
		// array stay in the map.
		downloadedIssues = new ArrayList<>();
		purchaseProductIds = new ArrayList<>();
		// Cached prices are applied only when price.json exists, parses, and has at least one
		// entry.
		boolean isIssuePriceLocalData = false;
		JSONObject issuesPriceJSON = loadIssuesPrice();
		if (issuesPriceJSON != null) {
			if (issuesPriceJSON.length() > 0) {
				isIssuePriceLocalData = true;
			}
		}
		for (int i = 0; i < issues.length(); i++) {
			// Each element is read as a string and parsed again into its own JSONObject.
			JSONObject rawIssue = new JSONObject(issues.getString(i));
			Issue issue = new Issue(rawIssue);

			String issueName = issue.getName();
			String productId = issue.getProductId();
			// Collect product ids of paid issues
			if (productId != null) {
				if (issue.getUnlockType().equals("paid")) {
					isHasPriceIssues = true;
					purchaseProductIds.add(productId);
					// Load price issue from local
					if (isIssuePriceLocalData) {
						String productPriceText = null;
						// A paid issue whose product id is absent from the cache keeps whatever
						// price the Issue constructor gave it.
						if (issuesPriceJSON.has(productId)) {
							productPriceText = issuesPriceJSON.getString(productId);
						}
						if (productPriceText != null) {
							issue.setPrice(productPriceText);
						}
					}
				}
			}

			/**
			Get categories
			 */
			issue.setCategories(new ArrayList<>());
			if (rawIssue.has("categories")) {
				JSONArray jsonArrayCategories = rawIssue.getJSONArray("categories");
				List<String> result = new ArrayList<String>();
				for (int j = 0; j < jsonArrayCategories.length(); j++) {
					Object o = jsonArrayCategories.get(j);
					result.add(o.toString());
				}
				issue.setCategories(result);
			}
			/**
			Get screenshots
			 */
			if (rawIssue.has("screenshots")) {
				JSONArray jsonArrayScreenShots = rawIssue.getJSONArray("screenshots");
				List<String> result = new ArrayList<String>();
				for (int j = 0; j < jsonArrayScreenShots.length(); j++) {
					Object o = jsonArrayScreenShots.get(j);
					result.add(o.toString());
				}
				issue.setScreenShots(result);
			}
			/**
			Get preview urls
			 */
			if (rawIssue.has("preview_urls")) {
				JSONArray previewUrls = rawIssue.getJSONArray("preview_urls");
				List<String> urls = new ArrayList<String>();
				for (int j = 0; j < previewUrls.length(); j++) {
					Object o = previewUrls.get(j);
					urls.add(o.toString());
				}
				issue.setPreviewUrls(urls);
			}

			// compare last_updated
			long issueLastUpdated = ShelfStatus.getInstance().lastUpdatedForIssue(issue.getName());
			// Zero means the shelf has no record of the issue. Example: shelf 100, feed 120 marks
			// an update; shelf 0 never does; shelf 120, feed 120 does not.
			if (issueLastUpdated != 0 && issueLastUpdated != issue.getLastUpdated()) {
				issue.setUpdateAvailable(true);
			}

			// Update issue status
			String issueStatus = issue.getIssueStatus();
			issue.setStatus(issueStatus);
			// Downloaded issues are added to the fresh downloadedIssues list and raise the sticky
			// isIssueDownloaded flag.
			if (issueStatus.equals("downloaded")) {
				isIssueDownloaded = true;
				getDownloadedIssues().add(issue);
			}

			Issue existingIssue = issueMap.get(issueName);
			// An issue that is currently downloading keeps its existing object in the map, and the
			// newly parsed data for it is dropped this round.
			if (existingIssue != null && existingIssue.isIssueDownloading()) {
				issueMap.put(issueName, existingIssue);
			} else {
				issueMap.put(issueName, issue);
			}
		}
	}

	// update issue general subscription
	private void updateIssueSubscriptions() {
		ArrayList<String> subscriptionProductIds = new ArrayList<>();
		try {
			// A JSON error partway through keeps the ids already collected.
			JSONArray jsonArraySubscriptionPurchase = Bundle.getInstance().getAppSubscriptions();
			if (jsonArraySubscriptionPurchase != null) {
				for (int j = 0; j < jsonArraySubscriptionPurchase.length(); j++) {
					subscriptionProductIds.add(jsonArraySubscriptionPurchase.getString(j));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		subscriptionSkus = new ArrayList<>();
		if (subscriptionProductIds.size() > 0) {
			List<SkuDetails> subscriptions_sku_details = InAppPurchaseManager.getInstance().getSubscriptionsSkuDetails(subscriptionProductIds);
			if (subscriptions_sku_details != null) {
				// Runs only when the counts differ. Each id without subscription details is then
				// looked up as a one-time product and added ahead of the real subscriptions.
				// Example: ids [a, b] with details only for a gives [b's purchase details, a's
				// subscription details].
				if (subscriptionProductIds.size() != subscriptions_sku_details.size()) {
					for (String subscriptionProductId : subscriptionProductIds) {
						boolean skuFounded = false;
						for (SkuDetails subscriptionSkuDetails : subscriptions_sku_details) {
							if (subscriptionSkuDetails.productId.equals(subscriptionProductId)) {
								skuFounded = true;
								break;
							}
						}
						// Subscription id without subscription details: look it up as a product
						if (!skuFounded) {
							// Get SKU details
							SkuDetails purchaseSkuDetail = InAppPurchaseManager.getInstance().getPurchaseSkuDetails(subscriptionProductId);
							if (purchaseSkuDetail != null && purchaseSkuDetail.productId != null) {
								subscriptionSkus.add(purchaseSkuDetail);
							}
						}
					}
				}

				for (SkuDetails subscriptionSkuDetails : subscriptions_sku_details) {
					if (subscriptionSkuDetails != null) {
						subscriptionSkus.add(subscriptionSkuDetails);
					}
				}
			}
		}
		// Called every time, even when there are no subscription ids, because processData relies
		// on this step to signal that the list is loaded.
		if (mListener != null) {
			mListener.onIssuesListLoaded();
		}
	}

	public void updateIssuePrice() {
		// Works on a copy so purchaseProductIds survives the batching below.
		ArrayList<String> project_product_ids = new ArrayList<>(purchaseProductIds);
		if (project_product_ids.size() > 0) {
			List<SkuDetails> issues_sku_details = new ArrayList<>();

			while (project_product_ids.size() != 0) {
				// Product ids are queried at most 20 per request; for example, 45 ids go as
				// batches of 20, 20 and 5.
				int maximumProductPerRequest = 20;
				if (project_product_ids.size() > maximumProductPerRequest) {

					List<String> first20_project_product_ids = project_product_ids.subList(0, maximumProductPerRequest);
					ArrayList<String> first20_project_product_ids_arraylist = new ArrayList<>(first20_project_product_ids);
					// removeAll drops every occurrence of the batch's ids, so a duplicate further
					// along the list is never queried again.
					project_product_ids.removeAll(first20_project_product_ids_arraylist);

					List<SkuDetails> issues_sku_details_partial = InAppPurchaseManager.getInstance().getPurchasesSkuDetails(first20_project_product_ids_arraylist);
					if (issues_sku_details_partial != null && issues_sku_details_partial.size() > 0) {
						issues_sku_details.addAll(issues_sku_details_partial);
					}
				} else {

					List<String> less20_project_product_ids = project_product_ids.subList(0, project_product_ids.size());
					ArrayList<String> less20_project_product_ids_arraylist = new ArrayList<>(less20_project_product_ids);
					project_product_ids.removeAll(less20_project_product_ids_arraylist);

					List<SkuDetails> issues_sku_details_partial_less20 = InAppPurchaseManager.getInstance().getPurchasesSkuDetails(less20_project_product_ids_arraylist);
					if (issues_sku_details_partial_less20 != null && issues_sku_details_partial_less20.size() > 0) {
						issues_sku_details.addAll(issues_sku_details_partial_less20);
					}
				}
			}

			JSONObject issuesPriceJSON = loadIssuesPrice();
			if (issuesPriceJSON == null) {
				issuesPriceJSON = new JSONObject();
			}
			List<Issue> issues_list = new ArrayList<>();
			for (SkuDetails skuDetails : issues_sku_details) {
				if (skuDetails != null && skuDetails.productId != null) {
					for (Issue findIssue : getIssuesByProductId(skuDetails.productId)) {
						if (findIssue != null) {
							// The status is captured before the SKU and price are applied, so a
							// status change can be detected below.
							String currentIssueStatus = findIssue.getIssueStatus();
							if (InAppPurchaseManager.getInstance().isPurchased(skuDetails.productId)) {
								findIssue.setPurchased(true);
							}
							String productPriceText = skuDetails.priceText;
							findIssue.setSku(skuDetails);
							findIssue.setPrice(productPriceText);
							String newIssueStatus = findIssue.getIssueStatus();
							findIssue.setStatus(newIssueStatus);
							try {
								String productId = findIssue.getProductId();
								String productPriceText_local = null;
								if (issuesPriceJSON.has(productId)) {
									productPriceText_local = issuesPriceJSON.getString(productId);
								}
								// An issue is reported, and the cache updated, when no price was
								// cached, when the cached text differs from the store's, or when
								// its status changed. Example: cached "1.99" versus store "2.49"
								// is reported.
								if (productPriceText_local == null || !productPriceText_local.equals(skuDetails.priceText) || !currentIssueStatus.equals(newIssueStatus)) {
									issues_list.add(findIssue);
									issuesPriceJSON.put(productId, productPriceText);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// The file is rewritten and the listener told only when at least one issue changed.
			if (issues_list.size() > 0) {
				saveIssuesPrice(issuesPriceJSON);
				if (mListener != null) {
					mListener.onIssuesPriceLoaded(issues_list);
				}
			}
		}
	}

	/**
	 * Overwrites the whole file in private mode. An IOException is printed and otherwise ignored.
	 */
	public void saveIssuesPrice(JSONObject jsonObject) {
		try {
			FileOutputStream fos = ApplicationManager.getInstance().getApplicationContext().openFileOutput(LOCAL_DATA_ISSUES_PRICE_FILE, Context.MODE_PRIVATE);
			fos.write(jsonObject.toString().getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file does not exist. Lines are concatenated without separators, which
	 * leaves the JSON intact.
	 */
	private String loadIssuesPriceFile() throws IOException {
		String data = null;
		if (isLocalIssuesPriceCacheAvailable()) {
			FileInputStream fis = ApplicationManager.getInstance().getApplicationContext().openFileInput(LOCAL_DATA_ISSUES_PRICE_FILE);
			InputStreamReader isr = new InputStreamReader(fis);
			StringBuilder sb = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(isr);
			String readLine = bufferedReader.readLine();
			while (readLine != null) {
				sb.append(readLine);
				readLine = bufferedReader.readLine();
			}
			bufferedReader.close();
			data = sb.toString();
		}
		return data;
	}

	/**
	 * Returns null when the file is missing, unreadable or not valid JSON, so callers must handle
	 * null.
	 */
	public JSONObject loadIssuesPrice() {
		JSONObject jsonObject = null;
		try {
			String json = loadIssuesPriceFile();
			if (json != null) {
				jsonObject = new JSONObject(json);
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public boolean isLocalIssuesPriceCacheAvailable() {
		File file = getLocalIssuesPriceFile();
		return file != null && file.exists();
	}

	private File getLocalIssuesPriceFile() {
		return ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(LOCAL_DATA_ISSUES_PRICE_FILE);
	}

	/**
	 * Categories are de-duplicated and then sorted in natural String order, which is
	 * case-sensitive.
	 */
	private void extractIssuesCategories() {
		List<String> categories = new ArrayList<>();
		for (Issue issue : issueMap.values()) {
			List<String> issues_categories = issue.getCategories();
			for (String issue_category : issues_categories) {
				if (!categories.contains(issue_category)) {
					categories.add(issue_category);
				}
			}
		}
		Collections.sort(categories);
		this.categories = categories;
	}

	public List<String> getCategories() {
		return categories;
	}

	public TransactionDetails getSubscriptionTransactionDetails(String subscriptionIssueId) {
		return InAppPurchaseManager.getInstance().getSubscriptionTransactionDetails(subscriptionIssueId);
	}

	public List<SkuDetails> getSubscriptionSkus() {
		return subscriptionSkus;
	}

	public List<Issue> getIssues() {
		// Returns a snapshot copy whose order is whatever the map's iteration gives.
		return new ArrayList<>(issueMap.values());
	}

	/**
	 * Returns the first match in map order, so when several issues share a product id, which one
	 * comes back is not fixed.
	 */
	public Issue getIssueByProductId(String productId) {
		List<Issue> issues = getIssues();
		for (Issue issue : issues) {
			if (issue.getProductId() != null) {
				if (issue.getProductId().equals(productId)) {
					return issue;
				}
			}
		}
		return null;
	}

	private List<Issue> getIssuesByProductId(String productId) {
		List<Issue> issuesList = new ArrayList<>();
		List<Issue> issues = getIssues();
		for (Issue issue : issues) {
			if (issue.getProductId() != null) {
				if (issue.getProductId().equals(productId)) {
					issuesList.add(issue);
				}
			}
		}
		return issuesList;
	}

	/**
	 * Ids are not de-duplicated, and an element that cannot be read as a string is skipped.
	 */
	public List<Issue> getIssuesByProductIds(JSONArray productIds) {
		List<Issue> issues = new ArrayList<>();
		for (int i = 0; i < productIds.length(); i++) {
			try {
				String productId = productIds.getString(i);
				for (Issue issue : getIssues()) {
					if (issue.getProductId() != null) {
						if (issue.getProductId().equals(productId)) {
							issues.add(issue);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return issues;
	}

	public Issue getIssueByName(String name) {
		return issueMap.get(name);
	}

	public Issue getIssueById(String id) {
		for (Issue issue : getIssues()) {
			if (issue.getID().equals(id)) {
				return issue;
			}
		}
		return null;
	}

	public boolean isHasPriceIssues() {
		return isHasPriceIssues;
	}

	public boolean isIssueDownloaded() {
		return isIssueDownloaded;
	}

	public boolean isIssuePurchased() {
		return isIssuePurchased;
	}

	/**
	 * Keeps downloadedIssues in step with one issue's status, using Issue equality. It does not
	 * change isIssueDownloaded.
	 */
	public void updateDownloadedIssue(Issue issue) {
		if (issue.getStatus().equals("downloaded")) {
			if (!getDownloadedIssues().contains(issue)) {
				getDownloadedIssues().add(issue);
			}
		} else {
			if (getDownloadedIssues().contains(issue)) {
				getDownloadedIssues().remove(issue);
			}
		}
	}

	public List<Issue> getDownloadedIssues() {
		return downloadedIssues;
	}

	/**
	 * Callbacks fire on the thread that calls processData, processDataPurchased or
	 * updateIssuePrice.
	 */
	public interface IssueManagerListener {
		void onIssuesListLoaded();

		void onIssuesPurchasedListLoaded(List<Issue> issues);

		void onIssuesPriceLoaded(List<Issue> issues);
	}
}
