/*
 * Hosts the Google Play purchase screen. The activity reads a PendingIntent from the BUY_INTENT
 * extra of the intent it was started with, or of one delivered again later. It starts that intent
 * for a result with request code 0, then passes the outcome to GoogleInAppBillingV3Controller and
 * finishes. The controller is a process-wide singleton that this activity only checks with
 * isCreated() and never creates. Each launch is also recorded with PurchaseTracker under the order
 * id taken from the mbgaOrderId extra.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.PurchaseTracker;

/**
 * Shows no UI of its own. It stays open only from launching the buy flow until the result or a
 * send failure arrives.
 */
public class GoogleInAppBillingV3Activity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.debug("GoogleInAppBillingV3Activity", "onCreate()");
        super.onCreate(savedInstanceState);
        this.launchBuyIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debug("GoogleInAppBillingV3Activity", "onNewIntent()");
        // A second buy intent delivered to an existing instance goes through the same launch path,
        // so it starts another purchase flow.
        this.launchBuyIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed on only when the controller exists; otherwise the result is dropped.
        // The activity closes either way.
        if (GoogleInAppBillingV3Controller.isCreated() == true) {
            // In-App Billing v3
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(resultCode, data);
            DebugLog.debug("GoogleInAppBillingV3Activity", "onActivityResult handled by GoogleInAppBillingV3Controller.");
        }
        this.finish();
    }

    private void launchBuyIntent(Intent intent) {
        PendingIntent buyIntent = null;
        
        try {
            // In-App Billing v3
            buyIntent = intent.getParcelableExtra("BUY_INTENT");
            DebugLog.debug("GoogleInAppBillingV3Activity", "Launching buy intent. Request code: " + 0);
            PurchaseTracker.track(intent.getStringExtra("mbgaOrderId"),
                    "03:invokeIAB");
            // The fill-in intent is empty and the flag mask, flag values and extra flags are all
            // zero, so the PendingIntent is sent as it is. Request code 0 comes back in
            // onActivityResult, which does not look at it.
            this.startIntentSenderForResult(buyIntent.getIntentSender(), 0, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            DebugLog.warn("GoogleInAppBillingV3Activity", "SendIntentException while launching purchase flow", e);
            
            // The failure is reported with code -1004 only if the controller exists, and in both
            // branches the activity closes.
            if (GoogleInAppBillingV3Controller.isCreated() == true) {
                GoogleInAppBillingV3Controller.getInstance().handlePurchaseError(-1004, "Failed to send intent.");
            }
            else {
                DebugLog.warn("GoogleInAppBillingV3Activity", "GoogleInAppBillingV3Controller is not created yet.");
            }
            this.finish();
        }
    }
}
