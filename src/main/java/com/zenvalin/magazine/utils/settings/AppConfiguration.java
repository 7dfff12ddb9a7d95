/*
 * Gives each install a stable random user id, made on first request and kept in its own
 * preferences.
 */
package com.zenvalin.magazine.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvalin.magazine.managers.ApplicationManager;

import java.util.UUID;

public class AppConfiguration {
	private static final String PREFERENCES = "app_configuration";
	private static final String USER_ID = "user_id";

	/**
	 * This install's user id: a random UUID made on first use and kept in the app's preferences.
	 */
	public static String getUserId() {
		SharedPreferences preferences = ApplicationManager.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String userId = preferences.getString(USER_ID, null);
		// Only the first call creates one; apply() updates memory at once, so later calls get the
		// same id before the disk write.
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			preferences.edit().putString(USER_ID, userId).apply();
		}
		return userId;
	}
}
