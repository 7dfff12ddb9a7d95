/*
 * Wraps one shared BillingProcessor from the anjlab in-app billing library in a process-wide
 * singleton. It forwards purchase, subscription, restore and listing lookups to that processor and
 * relays the processor's callbacks to one optional listener. Callers must call setContext before
 * initialize, because the processor is built from that context and the license key in Settings.
 * They must also call setActivity before purchase, subscribe or isAvailable. Every method except
 * release uses billingProcessor without a null check, so initialize has to run first. The
 * productId field remembers the last one-time purchase, so a later billing error can report which
 * product failed.
 */
package com.zenvalin.magazine.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class InAppPurchaseManager implements BillingProcessor.IBillingHandler {
	private static final String TAG = "InAppManager";

	/**
	 * Created eagerly, with a private constructor, so every caller shares the same processor,
	 * context, activity and listener fields.
	 */
	private static final InAppPurchaseManager ourInstance = new InAppPurchaseManager();
	private BillingProcessor billingProcessor;
	private InAppPurchaseListener inAppPurchaseListener;
	private Context context;
	/**
	 * Set only by purchase, not by subscribe, and cleared after each billing error.
	 */
	private String productId;
	private Activity activity;

	public void setInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
		this.inAppPurchaseListener = inAppPurchaseListener;
	}

	public static InAppPurchaseManager getInstance() {
		return ourInstance;
	}

	private InAppPurchaseManager() {
	}

	public void initialize() {
		// Passing this as the handler routes the library's purchase, restore and error callbacks
		// into the overrides below.
		billingProcessor = new BillingProcessor(context, Settings.getInstance().getGooglePlayLicenseKey(), this);
		billingProcessor.initialize();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void purchase(String productId) {
		// Kept so that onBillingError can tell the listener which product failed.
		this.productId = productId;
		// The purchase flow is started from the stored activity, and the current user id from
		// AppConfiguration goes with the request.
		billingProcessor.purchase(activity, productId, AppConfiguration.getUserId());
	}

	public void subscribe(String productId) {
		// Does not record productId, so a subscription error reaches the listener with whatever
		// purchase id is still stored, or null.
		billingProcessor.subscribe(activity, productId, AppConfiguration.getUserId());
	}

	public void consumePurchase(String productId) {
		billingProcessor.consumePurchase(productId);
	}

	public boolean restorePurchases() {
		// A failed reload is written both to logcat and to LogManager as an error before false is
		// returned.
		if (billingProcessor.loadOwnedPurchasesFromGoogle()) {
			return true;
		} else {
			Log.e(TAG, "Restore Purchases failed");
			LogManager.getInstance().addLog("error", TAG + " - Restore Purchases failed");
			return false;
		}
	}

	public SkuDetails getPurchaseSkuDetails(String productId) {
		return billingProcessor.getPurchaseListingDetails(productId);
	}

	public List<SkuDetails> getPurchasesSkuDetails(ArrayList<String> productIds) {
		return billingProcessor.getPurchaseListingDetails(productIds);
	}

	public SkuDetails getSubscriptionSkuDetails(String productId) {
		return billingProcessor.getSubscriptionListingDetails(productId);
	}

	public List<String> getListOwnedProducts() {
		return billingProcessor.listOwnedProducts();
	}

	public List<String> getListOwnedSubscriptions() {
		return billingProcessor.listOwnedSubscriptions();
	}

	public TransactionDetails getPurchaseTransactionDetails(String productId) {
		return billingProcessor.getPurchaseTransactionDetails(productId);
	}

	public TransactionDetails getSubscriptionTransactionDetails(String productId) {
		return billingProcessor.getSubscriptionTransactionDetails(productId);
	}

	public List<SkuDetails> getSubscriptionsSkuDetails(ArrayList<String> productIds) {
		return billingProcessor.getSubscriptionListingDetails(productIds);
	}

	public boolean isPurchased(String productId) {
		return billingProcessor.isPurchased(productId);
	}

	public boolean isSubscribed(String productId) {
		return billingProcessor.isSubscribed(productId);
	}

	public String getProductType(String productId) {
		// Classifies by whether the store returns subscription details. Any id without them,
		// including an unknown id, counts as a "product".
		if (getSubscriptionSkuDetails(productId) != null) {
			return "subscription";
		}
		return "product";
	}

	/**
	 * Returns 0 when no details are found. Example: an unknown id is classified as "product", its
	 * purchase details come back null, and the price stays 0. A subscription id triggers two
	 * subscription lookups, one here and one in getProductType.
	 */
	public double getProductPrice(String productId) {
		String productType = getProductType(productId);
		double price = 0;
		if (productType.equals("product")) {
			SkuDetails purchaseSkuDetails = getPurchaseSkuDetails(productId);
			if (purchaseSkuDetails != null)
				price = purchaseSkuDetails.priceValue;
		} else if (productType.equals("subscription")) {
			SkuDetails subscriptionSkuDetails = getSubscriptionSkuDetails(productId);
			if (subscriptionSkuDetails != null)
				price = subscriptionSkuDetails.priceValue;
		}
		return price;
	}

	/**
	 * Returns a currency code, not a formatted price: the SKU's own currency when the store
	 * supplies one, otherwise the currency of the device's first configured locale.
	 */
	public String getLocalePrice(String productId) {
		String productCurrencyCode = Currency.getInstance(ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0)).getCurrencyCode();

		String productType = getProductType(productId);
		if (productType.equals("product")) {
			SkuDetails purchaseSkuDetails = getPurchaseSkuDetails(productId);
			if (purchaseSkuDetails != null) {
				if (purchaseSkuDetails.currency != null)
					productCurrencyCode = purchaseSkuDetails.currency;
			}
		} else if (productType.equals("subscription")) {
			SkuDetails subscriptionSkuDetails = getSubscriptionSkuDetails(productId);
			if (subscriptionSkuDetails != null) {
				if (subscriptionSkuDetails.currency != null)
					productCurrencyCode = subscriptionSkuDetails.currency;
			}
		}
		return productCurrencyCode;
	}

	public void release() {
		// The only method that tolerates initialize never having run.
		if (billingProcessor != null) {
			billingProcessor.release();
		}
	}

	public boolean isInitialized() {
		return billingProcessor.isInitialized();
	}

	public boolean isAvailable() {
		// Checks service availability against the stored activity, so setActivity must have been
		// called.
		return BillingProcessor.isIabServiceAvailable(activity);
	}

	public boolean isOneTimePurchaseSupported() {
		return billingProcessor.isOneTimePurchaseSupported();
	}

	public boolean isSubscriptionUpdateSupported() {
		return billingProcessor.isSubscriptionUpdateSupported();
	}

	public boolean handleActivityResult(int requestCode, final int resultCode, final Intent data) {
		// Must be fed the hosting activity's result so the library can finish a purchase flow.
		// Returns whether the library handled it.
		return billingProcessor.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
		if (inAppPurchaseListener != null) {
			inAppPurchaseListener.onProductPurchased(productId, details);
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		if (inAppPurchaseListener != null) {
			inAppPurchaseListener.onPurchaseHistoryRestored();
		}
	}

	@Override
	public void onBillingError(int errorCode, @Nullable Throwable error) {
		if (inAppPurchaseListener != null) {
			// The listener gets the stored productId, which is then cleared, so each error is tied
			// to at most one purchase attempt.
			inAppPurchaseListener.onBillingError(productId, errorCode, error);
		}
		productId = null;
		Log.e(TAG, "BillingProcessor onBillingError, errorCode = " + errorCode + " , error = " + error);
		LogManager.getInstance().addLog("warning", TAG + " - onBillingError, errorCode = " + errorCode + " , error = " + error);
	}

	@Override
	public void onBillingInitialized() {
	}

	public BillingProcessor getBillingProcessor() {
		return billingProcessor;
	}

	/**
	 * Receives the billing callbacks; onBillingError also gets the product id recorded by the last
	 * purchase call.
	 */
	public interface InAppPurchaseListener {
		void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(String productId, int errorCode, @Nullable Throwable error);
	}
}
