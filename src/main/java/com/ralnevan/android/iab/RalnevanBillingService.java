/*
 * Extends BillingService to hand purchase state changes to RalnevanSdk. onStart stops the service
 * on a null intent before the base class sees it. onPurchaseStateChanged registers the signed data
 * and signature with the SDK, then notifies the SDK instance. onResponseReceived looks up the
 * pending request before delegating to the base handler.
 */
package com.ralnevan.android.iab;

import android.content.Intent;

import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.DebugLog;

/**
 * Billing service that hands purchase state changes to the Ralnevan SDK.
 */
public class RalnevanBillingService extends BillingService {

    @Override
    protected final void onResponseReceived(long requestId, ResponseCode response) {
        // The pending request is fetched before the base handler runs, so it reflects the state
        // from before that call.
        PendingRequest pendingRequest = getPendingRequest(requestId);
        super.onResponseReceived(requestId, response);

        if (pendingRequest != null && response != ResponseCode.RESULT_OK) {
            String errorMessage = "failed:" + response.toString();
            ResponseCode errorCode = ResponseCode.RESULT_USER_CANCELED;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        DebugLog.info("RalnevanBillingService", "Received start id " + startId + ": " + intent);
        // stopSelf followed by return keeps a null intent out of super.onStart.
        if (intent == null) {
            DebugLog.warn("RalnevanBillingService", "Stopping self service as null intent was received.");
            stopSelf();
            return;
        }
        super.onStart(intent, startId);
    }
    

    @Override
    protected final void onPurchaseStateChanged(int startId,
	    String signedData, String signature)
    {
        if (RalnevanSdk.isReady()) {
            RalnevanSdk ralnevanSdk = RalnevanSdk.getInstance();
            // Registration runs first, with this service passed in, so the data is recorded before
            // the instance is notified.
            RalnevanSdk.registerPurchaseData(signedData, signature, this);
            ralnevanSdk.onPurchaseStateChanged(signedData, signature);
        } else {
            // When the SDK is not ready, the purchase data is only logged and dropped; nothing
            // here retries.
            DebugLog.warn("RalnevanBillingService", "Ralnevan SDK is not ready.  Skipping purchaseStateChanged process.");
        }
    }
}
