/*
 * Models one shelf issue: the constructor fixes what the server sends, while price, lists,
 * purchase flag, store details and download status are filled in later through setters.
 * getIssueStatus joins that status, ShelfStatus's download record and the unlock type into one
 * label.
 */
package com.zenvalin.magazine.models;

import com.anjlab.android.iab.v3.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One issue of the shelf as the server describes it, plus what the app learns about it.
 */
public class Issue {
	private final String id;
	private final String name;
	private final String productId;
	private final String unlockType;
	private final long lastUpdated;
	private String price;
	private List<String> categories;
	private List<String> screenShots;
	private List<String> previewUrls;
	private boolean updateAvailable;
	private boolean purchased;
	private SkuDetails sku;
	/**
	 * Set from outside by setStatus; only the value "downloading" is read here.
	 */
	private String status;

	/**
	 * "id" and "name" are required; "product_id" and "unlock_type" are null and "last_updated" is 0
	 * when absent.
	 */
	public Issue(JSONObject json) throws JSONException {
		id = json.getString("id");
		name = json.getString("name");
		// Checking has() first keeps a missing key from throwing, as getString alone would.
		productId = json.has("product_id") ? json.getString("product_id") : null;
		unlockType = json.has("unlock_type") ? json.getString("unlock_type") : null;
		// optLong also falls back to 0 when the value cannot be read as a number.
		lastUpdated = json.optLong("last_updated", 0);
	}

	/**
	 * Derives the status: "downloading" while downloading, "downloaded" once ShelfStatus records
	 * the issue, "purchasable" for a paid issue not yet purchased, else "downloadable".
	 */
	public String getIssueStatus() {
		// The checks run in this order, so a downloading issue reads "downloading" even if
		// recorded, and a recorded paid issue reads "downloaded" even if not purchased.
		if (isIssueDownloading()) {
			return "downloading";
		}
		// Matched by name, not id. Example: with {"Read":1000} recorded, an issue named Read reads
		// "downloaded"; a recorded time of 0 counts as none.
		if (ShelfStatus.getInstance().lastUpdatedForIssue(name) != 0) {
			return "downloaded";
		}
		// A null unlockType is not "paid", so an issue without "unlock_type" ends as
		// "downloadable".
		if ("paid".equals(unlockType) && !purchased) {
			return "purchasable";
		}
		return "downloadable";
	}

	public boolean isIssueDownloading() {
		return "downloading".equals(status);
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProductId() {
		return productId;
	}

	public String getUnlockType() {
		return unlockType;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public List<String> getScreenShots() {
		return screenShots;
	}

	public void setScreenShots(List<String> screenShots) {
		this.screenShots = screenShots;
	}

	public List<String> getPreviewUrls() {
		return previewUrls;
	}

	public void setPreviewUrls(List<String> previewUrls) {
		this.previewUrls = previewUrls;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public SkuDetails getSku() {
		return sku;
	}

	public void setSku(SkuDetails sku) {
		this.sku = sku;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
