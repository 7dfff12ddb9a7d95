/*
 * Keeps one shared copy of the user's subscription flag, opt-in flags and purchased issue ids,
 * starting from the persisted shelf status. processData overwrites these fields from a server
 * object, writes the three flags back to the shelf status, saves it, then asks the in-app purchase
 * manager to restore purchases. loadPurchasedData later passes the stored issue ids to the issue
 * manager.
 */
package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.models.ShelfStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles purchases and subscriptions
 */

public class PurchaseManager {

    /**
     * Built eagerly when the class loads, so the shelf status is already loaded before any caller
     * gets the instance.
     */
    private static final PurchaseManager ourInstance = new PurchaseManager();

    public static PurchaseManager getInstance() { return ourInstance; }

    private boolean isSubscribed;
    private boolean isOptinRegistered;
    private boolean isOptinValidated;
    private JSONArray purchasedProductIds;

    private PurchaseManager() {
        loadSubscribeStatus();
    }

    private void restorePurchases() {
        InAppPurchaseManager.getInstance().restorePurchases();
    }

    public void processData(JSONObject data) {
        if (data == null) return;

        try {
            updateData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateData(JSONObject data) throws JSONException {
        // purchases
        setIsSubscribed(data.getBoolean("subscribed"));
        // A missing key or wrong type throws here, after isSubscribed was already set, so the
        // opt-in flags, ids and shelf status keep their old values.
        JSONObject optin = data.getJSONObject("optin");
        setIsOptinRegistered(optin.getBoolean("registered"));
        setIsOptinValidated(optin.getBoolean("validated"));
        // The issue ids live only in memory and are not saved to the shelf status, so after a
        // restart they stay null until processData runs again.
        setPurchasedProductIds(data.getJSONArray("issues"));

        // save data
        ShelfStatus.getInstance().setSubscribeStatus(getIsSubscribed());
        ShelfStatus.getInstance().setOptinRegisteredStatus(getIsOptinRegistered());
        ShelfStatus.getInstance().setOptinValidatedStatus(getIsOptinValidated());
        ShelfStatus.getInstance().save();

        // recalculate
        restorePurchases();
    }

    private void loadSubscribeStatus() {
        ShelfStatus.getInstance().load();
        setIsSubscribed(ShelfStatus.getInstance().getSubscribeStatus());
        setIsOptinRegistered(ShelfStatus.getInstance().getOptinRegisteredStatus());
        setIsOptinValidated(ShelfStatus.getInstance().getOptinValidatedStatus());
    }

    public void loadPurchasedData() {
        // Skips the issue manager when no ids have arrived yet (null) or the array is empty.
        if (purchasedProductIds != null && purchasedProductIds.length() > 0)
            IssueManager.getInstance().processDataPurchased(purchasedProductIds);
    }

    private void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    private void setIsOptinRegistered(boolean isOptinRegistered) {
        this.isOptinRegistered = isOptinRegistered;
    }

    private void setIsOptinValidated(boolean isOptinValidated) {
        this.isOptinValidated = isOptinValidated;
    }

    public boolean getIsSubscribed() {
        return isSubscribed;
    }

    public boolean getIsOptinRegistered() {
        return isOptinRegistered;
    }

    public boolean getIsOptinValidated() {
        return isOptinValidated;
    }

    public JSONArray getPurchasedProductIds() {
        return purchasedProductIds;
    }

    public void setPurchasedProductIds(JSONArray purchasedProductIds) {
        this.purchasedProductIds = purchasedProductIds;
    }
}
