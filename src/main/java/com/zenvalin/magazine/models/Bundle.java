/*
 * Loads bundle.json once at class initialization and keeps its subscription id array.
 */
package com.zenvalin.magazine.models;

import org.json.JSONArray;

/**
 * What the app bundle offers, read once from assets/bundle.json.
 */
public class Bundle {
	private static final Bundle ourInstance = new Bundle();
	private final JSONArray appSubscriptions;

	public static Bundle getInstance() {
		return ourInstance;
	}

	private Bundle() {
		// Calling loadAsset initializes Settings too, so settings.json must also load; a missing
		// or non-array key here yields null.
		appSubscriptions = Settings.loadAsset("bundle.json").optJSONArray("app_subscriptions");
	}

	/**
	 * The app's subscription product ids, or null when the bundle has none.
	 */
	public JSONArray getAppSubscriptions() {
		return appSubscriptions;
	}
}
