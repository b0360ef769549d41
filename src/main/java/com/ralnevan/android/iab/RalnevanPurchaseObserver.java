/*
 * Observes billing events for an activity and mostly logs them. The only state it changes is
 * through onBillingSupported, which passes the supported flag to the RalnevanSdk instance when the
 * SDK is ready. Purchase-state and purchase-completed callbacks only write log entries; the
 * completion log level depends on the response code.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;

import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.DebugLog;

/**
 * Purchase observer specialized for Ralnevan.
 */
public final class RalnevanPurchaseObserver extends PurchaseObserver {

    /**
     * Passes the activity and handler straight to PurchaseObserver.
     */
    public RalnevanPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public final void onBillingSupported(boolean supported) {
        DebugLog.info("RalnevanPurchaseObserver", "onBillingSupported:" + (supported ? "true" : "false"));
        // When the SDK is not ready, the supported flag is logged but never stored.
        if (RalnevanSdk.isReady()) {
            RalnevanSdk ralnevanSdk = RalnevanSdk.getInstance();
            ralnevanSdk.setBillingSupported(supported);
        }
    }

    @Override
    public final void onPurchaseStateChange(
        PurchaseState purchaseState,String purchaseItemId)
    {
        // Logs only; the item ID and state are not forwarded anywhere.
        DebugLog.info("RalnevanPurchaseObserver", "onPurchaseStateChange() itemId: " + purchaseItemId + " " + purchaseState);
    }

    @Override
    public final void onPurchaseCompleted(
        BillingService.Purchase purchase, ResponseCode response)
    {
        DebugLog.info("RalnevanPurchaseObserver", purchase.item + ": " + response);
        // RESULT_OK and RESULT_USER_CANCELED log at info level; any other code logs at error level
        // as a failure.
        if (response == ResponseCode.RESULT_OK) {
            DebugLog.info("RalnevanPurchaseObserver", "purchase was successfully sent to server:" + purchase.item);
        } else if (response == ResponseCode.RESULT_USER_CANCELED) {
            DebugLog.info("RalnevanPurchaseObserver", "user canceled purchase:" + purchase.item);
        } else {
            DebugLog.error("RalnevanPurchaseObserver", "purchase failed:" + purchase.item);
        }
    }
}
