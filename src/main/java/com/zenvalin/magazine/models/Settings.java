/*
 * Reads settings.json once at class initialization to keep the Play licence key; loadAsset is
 * shared with Bundle for reading any bundled JSON asset.
 */
package com.zenvalin.magazine.models;

import com.zenvalin.magazine.managers.ApplicationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read once from assets/settings.json.
 */
public class Settings {
	private static final Settings ourInstance = new Settings();
	private final String googlePlayLicenseKey;

	public static Settings getInstance() {
		return ourInstance;
	}

	private Settings() {
		try {
			googlePlayLicenseKey = loadAsset("settings.json").getString("google_play_license_key");
		} catch (JSONException e) {
			// Throwing here fails class initialization, so the first use of Settings throws and
			// later uses get NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A broken or missing asset stops the app, since it ships with it.
	 */
	static JSONObject loadAsset(String fileName) {
		// Needs ApplicationManager started; the whole asset is read as UTF-8 text before parsing.
		try (InputStream input = ApplicationManager.getInstance().getAssets().open(fileName)) {
			return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(fileName, e);
		}
	}

	public String getGooglePlayLicenseKey() {
		return googlePlayLicenseKey;
	}
}
