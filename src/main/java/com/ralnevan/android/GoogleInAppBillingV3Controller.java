/*
 * Runs one in-app purchase at a time. purchase stores the item, order id and callback, and binds
 * the billing service if there is no binding yet. launchPurchase then asks the service for a buy
 * intent, which a separate activity fires. That activity's outcome comes back through
 * handleActivityResult, and failures before that point go to handlePurchaseError. Both methods
 * take the stored callback and clear it before reporting, so a later result finds nothing to call.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.iab.IInAppBillingService;
import com.ralnevan.android.utils.DebugLog;

/**
 * Buys an item through the Play Store's billing service, version 3: it asks the service for the
 * buy intent, which GoogleInAppBillingV3Activity fires; the activity hands the result back here.
 * One purchase at a time.
 */
public final class GoogleInAppBillingV3Controller {
    private static final String TAG = "GoogleInAppBillingV3Controller";

    /**
     * The outcome of a purchase. An error's code is the Play Store's response code, or -1004 when
     * the buy intent could not be sent.
     */
    public interface OnPurchaseComplete {
        void onSuccess(String purchaseData, String signature);

        void onCancel();

        void onError(int code, String message);
    }

    private static GoogleInAppBillingV3Controller instance = null;

    /**
     * This is null until the binding connects and null again after it drops; purchase checks it to
     * choose between launching at once and binding first.
     */
    private IInAppBillingService service = null;
    private String sku = null;
    private String orderId = null;
    /**
     * This is non-null while a purchase is pending. A new purchase call overwrites all three
     * fields, so starting a second purchase before the first ends takes over the first one's
     * callback.
     */
    private OnPurchaseComplete callback = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            // If the service connects after the pending purchase has already failed or finished,
            // there is no callback, so the stub is only stored.
            if (callback != null) {
                launchPurchase();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private GoogleInAppBillingV3Controller() {
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public static GoogleInAppBillingV3Controller getInstance() {
        if (instance == null) {
            instance = new GoogleInAppBillingV3Controller();
        }
        return instance;
    }

    /**
     * Buys the item for the order; the order id travels as the developer payload.
     */
    public void purchase(String sku, String orderId, OnPurchaseComplete callback) {
        this.sku = sku;
        this.orderId = orderId;
        this.callback = callback;
        if (service != null) {
            launchPurchase();
            return;
        }
        // Binding is asynchronous: the launch happens later in onServiceConnected, which reads the
        // fields set above.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        Context context = Ralnevan.getCurrentActivity().getApplicationContext();
        // When bindService returns false, no connection will arrive, so the purchase fails at once
        // with the billing-unavailable ordinal.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            handlePurchaseError(ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal(), "Billing service unavailable.");
        }
    }

    private void launchPurchase() {
        Activity activity = Ralnevan.getCurrentActivity();
        try {
            // This uses API version 3 and item type "inapp", and passes the order id as the
            // developer payload.
            Bundle response = service.getBuyIntent(3, activity.getPackageName(), sku, "inapp", orderId);
            int code = response.getInt("RESPONSE_CODE");
            // Response codes are compared with ResponseCode ordinals, so the enum's constant order
            // must match the service's numeric codes.
            if (code != ResponseCode.RESULT_OK.ordinal()) {
                handlePurchaseError(code, "Unable to buy item: " + ResponseCode.valueOf(code));
                return;
            }
            Intent intent = new Intent(activity, GoogleInAppBillingV3Activity.class);
            intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
            intent.putExtra("mbgaOrderId", orderId);
            activity.startActivity(intent);
        } catch (RemoteException e) {
            handlePurchaseError(ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal(), "Billing service unavailable.");
        }
    }

    /**
     * The buy page's result, with the Play Store's response code and, when bought, the signed
     * purchase data.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        // With no data the code is -1, which matches no ordinal. That result is a cancel when
        // resultCode is RESULT_CANCELED and an error otherwise. Data that lacks RESPONSE_CODE
        // counts as OK.
        int code = (data == null) ? -1 : data.getIntExtra("RESPONSE_CODE", ResponseCode.RESULT_OK.ordinal());
        DebugLog.info(TAG, "Purchase result " + resultCode + (data == null ? " (no data)" : ", response " + code)
                + ", order " + orderId);
        OnPurchaseComplete done = callback;
        callback = null;
        if (done == null) {
            return;
        }
        // Success needs both RESULT_OK and an OK response code. For example, RESULT_OK together
        // with the user-cancelled code ends in onCancel.
        if (resultCode == Activity.RESULT_OK && code == ResponseCode.RESULT_OK.ordinal()) {
            done.onSuccess(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } else if (resultCode == Activity.RESULT_CANCELED || code == ResponseCode.RESULT_USER_CANCELED.ordinal()) {
            done.onCancel();
        } else {
            done.onError(code, "Purchase failed: " + ResponseCode.valueOf(code));
        }
    }

    public void handlePurchaseError(int errorCode, String message) {
        DebugLog.warn(TAG, "Purchase error " + errorCode + ": " + message + ", order " + orderId);
        OnPurchaseComplete done = callback;
        callback = null;
        if (done != null) {
            done.onError(errorCode, message);
        }
    }
}
