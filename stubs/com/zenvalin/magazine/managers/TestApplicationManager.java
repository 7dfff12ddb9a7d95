/*
 * Host part of the store stand-in: Robolectric creates this class in place of the manifest's
 * ApplicationManager (the name is "Test" + that name). It puts a StoreStandIn at the other end of
 * the billing library's bind to Google Play, then runs the app's own start.
 */
package com.zenvalin.magazine.managers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import com.zenvalin.magazine.stubs.StoreStandIn;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashSet;
import java.util.Set;

public class TestApplicationManager extends ApplicationManager {
	public final StoreStandIn store = new StoreStandIn();
	private final Set<ServiceConnection> boundConnections = new HashSet<>();

	@Override
	public void onCreate() {
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", StoreStandIn.class.getName()), store);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
		// The library restores purchases in an AsyncTask: run it when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Unlike ApplicationManager, this routes the billing bind to StoreStandIn first; that must
		// precede super.onCreate(), which starts the purchase manager.
		super.onCreate();
	}

	/**
	 * Android connects a connection that is bound twice to one service once; Robolectric would
	 * connect it again on each bind.
	 */
	@Override
	public boolean bindService(Intent service, ServiceConnection connection, int flags) {
		return !boundConnections.add(connection) || super.bindService(service, connection, flags);
	}
}
