package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.DebugLog;

/**
 * Hears what the Play Store answers, through ResponseHandler. It opens the buy page from the
 * game's activity, and hears purchase state changes on the handler's thread.
 */
public abstract class PurchaseObserver {
    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String purchaseItemId);

    public abstract void onPurchaseCompleted(BillingService.Purchase purchase, ResponseCode response);

    /**
     * Opens the Play Store's buy page.
     */
    public void dispatchPendingIntent(PendingIntent pendingIntent, Intent intent) {
        try {
            // The intent fills in the pending intent. The zero masks and flags leave its flags
            // unchanged. Started from the activity, so the buy page opens over it.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A failure to send is only logged; no callback hears of it.
            DebugLog.error("PurchaseObserver", "Could not open the buy page", e);
        }
    }

    /**
     * Called on a worker thread with the item whose state changed.
     */
    public void dispatchResponse(final PurchaseState state, final String itemId, long nonce, String signature) {
        // Moves the callback onto the handler's thread. Subclasses therefore never see
        // onPurchaseStateChange on the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(state, itemId);
            }
        });
    }
}
