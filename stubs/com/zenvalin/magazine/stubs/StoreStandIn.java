/*
 * Stand-in for Google Play's in-app billing service (com.android.vending), which is not rebuilt
 * here. The real billing library binds to it under Robolectric; it sells from a catalogue file and
 * never takes a payment: only a test's own call to own() makes a product owned.
 */
package com.zenvalin.magazine.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the billing service's calls from a catalogue file and an in-memory ownership map that
 * tests fill through own(); getPurchases reads that map and consumePurchase removes entries from
 * it.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	private static final int ITEM_NOT_OWNED = 8;

	/** Catalogue entries by product id, in the JSON the billing library reads. */
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
	/** Owned purchases by type ("inapp", "subs"), then product id. */
	public final Map<String, Map<String, JSONObject>> owned = new HashMap<>();
	/** The product ids of each getSkuDetails request, in order. */
	public final List<List<String>> skuRequests = new ArrayList<>();
	public String lastDeveloperPayload;

	/** Reads the catalogue named by the system property "store", else stubs/store.json. */
	public StoreStandIn() {
		try {
			JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("store", "stubs/store.json")))));
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				catalogue.put(product.getString("productId"), product);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("store catalogue", e);
		}
	}

	/** A test's own call: the user now owns this product. */
	public void own(String type, String productId) throws JSONException {
		JSONObject purchase = new JSONObject().put("productId", productId).put("orderId", "order." + productId)
				.put("purchaseToken", "token." + productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
		owned.computeIfAbsent(type, key -> new LinkedHashMap<>()).put(productId, purchase);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		skuRequests.add(ids);
		ArrayList<String> details = new ArrayList<>();
		for (String id : ids) {
			JSONObject product = catalogue.get(id);
			if (product != null && type.equals(product.optString("type"))) {
				try {
					details.add(new JSONObject(product.toString()).put("description", product.optString("title")).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		lastDeveloperPayload = developerPayload;
		// Every purchase attempt comes back as cancelled by the user and carries no BUY_INTENT,
		// whereas Google Play answers OK with a BUY_INTENT that starts its purchase flow.
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (JSONObject purchase : owned.getOrDefault(type, new HashMap<>()).values()) {
			data.add(purchase.toString());
			// Each signature is an empty string, unlike Google Play, which signs each purchase's
			// data with the app's key.
			signatures.add("");
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map<String, JSONObject> purchases : owned.values()) {
			if (purchases.values().removeIf(purchase -> purchaseToken.equals(purchase.optString("purchaseToken")))) {
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return ERROR;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		return response(ERROR);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return response(ERROR);
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return BILLING_UNAVAILABLE;
	}
}
