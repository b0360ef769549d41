package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.iab.PurchaseSecurity;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's side of in-app billing (version 2): the purchase observer and the billing service set
 * up with the game's activity, purchase requests, and the purchase data the Play Store sends.
 */
public final class RalnevanSdk {
    private static final String TAG = "RalnevanSdk";

    private static RalnevanSdk instance = null;
    private static BillingService purchaseService = null;

    private final Context context;
    private boolean billingSupported = false;

    private RalnevanSdk(Context context) {
        this.context = context;
    }

    /**
     * Called at the end of each initialization: the observer opens the buy page from this
     * activity, and the Play Store is asked whether billing is supported.
     */
    static void initialize(Activity activity) {
        // The observer is registered before the billing check starts, so it is in place when the
        // answer comes. Its handler runs on the main thread.
        ResponseHandler.register(new RalnevanPurchaseObserver(activity, new Handler(Looper.getMainLooper())));
        // The application context is kept, so the service can still be started after this activity
        // is gone.
        instance = new RalnevanSdk(activity.getApplicationContext());
        instance.startBillingService(new Intent(BillingService.ACTION_CHECK_BILLING_SUPPORTED));
    }

    /**
     * True once the SDK has been initialized.
     */
    public static boolean isReady() {
        return instance != null;
    }

    public static RalnevanSdk getInstance() {
        return instance;
    }

    public void setBillingSupported(boolean supported) {
        DebugLog.info(TAG, "Billing supported: " + supported);
        billingSupported = supported;
    }

    /**
     * Asks the Play Store to sell the item; the order's key and unit price travel with it as its
     * developer payload. The observer hears the outcome.
     */
    public static void requestPurchase(String itemId, String key, String unitPrice) {
        // Before initialization there is no context to start the service from. The request is
        // dropped with a warning, not queued.
        if (!isReady()) {
            DebugLog.warn(TAG, "Ralnevan SDK is not ready. Skipping the purchase of " + itemId);
            return;
        }
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("key", key);
        payload.put("unitPrice", unitPrice);
        Intent intent = new Intent(BillingService.ACTION_REQUEST_PURCHASE);
        intent.putExtra("item_id", itemId);
        // For key "k1" and price "120", the payload is a JSON object with those two string
        // members. Their order follows the HashMap and is not fixed.
        intent.putExtra("developer_payload", new JSONObject(payload).toString());
        instance.startBillingService(intent);
    }

    private void startBillingService(Intent intent) {
        // The explicit class sends the intent to RalnevanBillingService alone.
        intent.setClass(context, RalnevanBillingService.class);
        context.startService(intent);
    }

    /**
     * Keeps the service the purchase data came through: it confirms the notifications.
     */
    public static void registerPurchaseData(String signedData, String signature, BillingService service) {
        DebugLog.debug(TAG, "Purchase data: " + signedData + " signature: " + signature);
        // Only the latest service is kept, and each call replaces it. Until the first call it is
        // null, and confirmations are skipped.
        purchaseService = service;
    }

    /**
     * Checks the nonce of the purchase data (the bank server checks the signature) and hands each
     * order's state to the observer. Orders that were not purchased are done with and confirmed;
     * a purchased one stays unconfirmed until the bank has credited it.
     */
    public void onPurchaseStateChanged(String signedData, String signature) {
        // A null list means the data was refused: nothing is dispatched or confirmed.
        ArrayList<PurchaseSecurity.Purchase> purchases = PurchaseSecurity.verifyPurchases(signedData, "");
        if (purchases == null) {
            DebugLog.warn(TAG, "Purchase data refused: " + signedData);
            return;
        }
        long nonce;
        try {
            // A missing nonce reads as 0. Data that is not JSON stops here, before any order is
            // dispatched.
            nonce = new JSONObject(signedData).optLong("nonce");
        } catch (JSONException e) {
            return;
        }
        ArrayList<String> done = new ArrayList<String>();
        for (PurchaseSecurity.Purchase purchase : purchases) {
            ResponseHandler.dispatchResponse(purchase.state, purchase.productId, nonce, signature);
            // Purchased orders stay unconfirmed until the bank credits them. An order without a
            // notification id cannot be confirmed.
            if (purchase.state != PurchaseState.PURCHASED && purchase.notificationId != null) {
                done.add(purchase.notificationId);
            }
        }
        // All finished orders are confirmed in one call, and only once a service has been
        // registered.
        if (!done.isEmpty() && purchaseService != null) {
            purchaseService.confirmNotifications(done.toArray(new String[done.size()]));
        }
    }
}
