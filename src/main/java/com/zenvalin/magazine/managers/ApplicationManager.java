/*
 * Keeps the running Application in a static field for lookup elsewhere, then hands it to the
 * in-app purchase manager and initializes that manager.
 */
package com.zenvalin.magazine.managers;

import android.app.Application;

/**
 * The app's start: keeps the running instance for the managers and binds the store.
 */
public class ApplicationManager extends Application {
	private static ApplicationManager instance;

	public static ApplicationManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before initialize(), so getInstance() is already non-null for anything that
		// call runs.
		instance = this;
		InAppPurchaseManager.getInstance().setContext(this);
		InAppPurchaseManager.getInstance().initialize();
	}
}
