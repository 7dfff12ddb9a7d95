/*
 * Holds the user's subscription and opt-in flags and a map of downloaded issue names to update
 * times, mirrored to the "shelf_status" preferences. Until the first load() the flags are false
 * and the map is empty; load() replaces all four values, and save() writes all four back in one
 * edit.
 */
package com.zenvalin.magazine.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvalin.magazine.managers.ApplicationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's status and the last-updated time of each downloaded issue, kept in the app's
 * preferences; the getters answer from what load() last read and the setters until save().
 */
public class ShelfStatus {
	private static final ShelfStatus ourInstance = new ShelfStatus();
	private static final String PREFERENCES = "shelf_status";
	private static final String SUBSCRIBED = "subscribed";
	private static final String OPTIN_REGISTERED = "optin_registered";
	private static final String OPTIN_VALIDATED = "optin_validated";
	/**
	 * A JSON object of issue name to last-updated time.
	 */
	private static final String ISSUES_LAST_UPDATED = "issues_last_updated";

	private boolean subscribeStatus;
	private boolean optinRegisteredStatus;
	private boolean optinValidatedStatus;
	/**
	 * Starts empty so lastUpdatedForIssue answers 0 for every issue before the first load().
	 */
	private JSONObject issuesLastUpdated = new JSONObject();

	public static ShelfStatus getInstance() {
		return ourInstance;
	}

	private ShelfStatus() {
	}

	private SharedPreferences getPreferences() {
		return ApplicationManager.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public void load() {
		SharedPreferences preferences = getPreferences();
		subscribeStatus = preferences.getBoolean(SUBSCRIBED, false);
		optinRegisteredStatus = preferences.getBoolean(OPTIN_REGISTERED, false);
		optinValidatedStatus = preferences.getBoolean(OPTIN_VALIDATED, false);
		try {
			// No stored entry gives "{}", an empty map; stored text that is not a JSON object
			// lands in the catch and also resets the map to empty.
			issuesLastUpdated = new JSONObject(preferences.getString(ISSUES_LAST_UPDATED, "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			issuesLastUpdated = new JSONObject();
		}
	}

	public void save() {
		// One editor writes all four keys together, the map as its JSON text; apply() updates the
		// in-memory preferences at once and writes to disk in the background.
		getPreferences().edit()
				.putBoolean(SUBSCRIBED, subscribeStatus)
				.putBoolean(OPTIN_REGISTERED, optinRegisteredStatus)
				.putBoolean(OPTIN_VALIDATED, optinValidatedStatus)
				.putString(ISSUES_LAST_UPDATED, issuesLastUpdated.toString())
				.apply();
	}

	/**
	 * Returns 0 when nothing is recorded for the issue.
	 */
	public long lastUpdatedForIssue(String issueName) {
		// optLong also gives 0 for a value that is not a number, and Issue treats any 0 as not
		// downloaded.
		return issuesLastUpdated.optLong(issueName, 0);
	}

	public boolean getSubscribeStatus() {
		return subscribeStatus;
	}

	public void setSubscribeStatus(boolean subscribeStatus) {
		this.subscribeStatus = subscribeStatus;
	}

	public boolean getOptinRegisteredStatus() {
		return optinRegisteredStatus;
	}

	public void setOptinRegisteredStatus(boolean optinRegisteredStatus) {
		this.optinRegisteredStatus = optinRegisteredStatus;
	}

	public boolean getOptinValidatedStatus() {
		return optinValidatedStatus;
	}

	public void setOptinValidatedStatus(boolean optinValidatedStatus) {
		this.optinValidatedStatus = optinValidatedStatus;
	}
}
