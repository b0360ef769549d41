package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.DebugLog;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Play Store's billing service (version 2) for the app. It is started with the SDK's
 * requests and with what BillingReceiver forwards of the Play Store's broadcasts. Requests wait
 * until the Play Store's service is bound; one that the Play Store answers later, by a
 * RESPONSE_CODE broadcast, is kept by its request id until then.
 */
public abstract class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    public static final String ACTION_CHECK_BILLING_SUPPORTED = "com.ralnevan.android.iab.CHECK_BILLING_SUPPORTED";

    /**
     * Extras "item_id" and "developer_payload".
     */
    public static final String ACTION_REQUEST_PURCHASE = "com.ralnevan.android.iab.REQUEST_PURCHASE";

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Requests wait while it
     * is null.
     */
    private IMarketBillingService market = null;
    /**
     * Stays true after a disconnect. New requests then wait for the system to reconnect instead of
     * binding again.
     */
    private boolean bound = false;
    /**
     * Sent in arrival order once the service connects.
     */
    private final LinkedList<PendingRequest> waiting = new LinkedList<PendingRequest>();
    /**
     * Keyed by the REQUEST_ID of the answer. An entry leaves only when its RESPONSE_CODE broadcast
     * arrives.
     */
    private final HashMap<Long, PendingRequest> sent = new HashMap<Long, PendingRequest>();

    /**
     * A request to the Play Store's billing service, by its name in the protocol.
     */
    protected abstract static class PendingRequest {
        /**
         * Sent as the BILLING_REQUEST value.
         */
        private final String name;

        protected PendingRequest(String name) {
            this.name = name;
        }

        /**
         * Adds the request's own values to the bundle sent.
         */
        protected void fill(Bundle request) {
        }

        /**
         * The bundle the Play Store answered the call with.
         */
        protected void responseReceived(Bundle response) {
        }

        /**
         * The request's outcome: the code of the answer, or, when the answer carried a request id,
         * the code of the RESPONSE_CODE broadcast that follows.
         */
        protected void responseCodeReceived(ResponseCode code) {
        }
    }

    /**
     * A purchase of an item; the Play Store's buy page is opened by the registered observer.
     */
    public static class Purchase extends PendingRequest {
        public final String item;
        private final String developerPayload;

        public Purchase(String item, String developerPayload) {
            super("REQUEST_PURCHASE");
            this.item = item;
            this.developerPayload = developerPayload;
        }

        @Override
        protected void fill(Bundle request) {
            request.putString("ITEM_ID", item);
            // The payload is optional. The key is left out when it is null.
            if (developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", developerPayload);
            }
        }

        @Override
        protected void responseReceived(Bundle response) {
            // Without PURCHASE_INTENT nothing opens, but the outcome still comes through
            // responseCodeReceived.
            PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
            if (buyPage != null) {
                ResponseHandler.dispatchPendingIntent(buyPage, new Intent());
            }
        }

        @Override
        protected void responseCodeReceived(ResponseCode code) {
            ResponseHandler.dispatchResult(this, code);
        }
    }

    private static class CheckBillingSupported extends PendingRequest {
        CheckBillingSupported() {
            super("CHECK_BILLING_SUPPORTED");
        }

        @Override
        protected void responseCodeReceived(ResponseCode code) {
            // Any code but RESULT_OK, including a failed bind, hides the billing UI.
            ResponseHandler.setUiVisible(code == ResponseCode.RESULT_OK);
        }
    }

    /**
     * Asks for the purchase data of a notification, with a nonce the data must carry back.
     */
    private static class GetPurchaseInformation extends PendingRequest {
        private final String notifyId;
        private long nonce;

        GetPurchaseInformation(String notifyId) {
            super("GET_PURCHASE_INFORMATION");
            this.notifyId = notifyId;
        }

        @Override
        protected void fill(Bundle request) {
            // Taken at send time, so every send carries its own nonce. Only a non-OK outcome
            // releases it. After OK it stays for the signed data to carry back.
            nonce = PurchaseSecurity.takeNonce();
            request.putLong("NONCE", nonce);
            // One notification per request.
            request.putStringArray("NOTIFY_IDS", new String[] {notifyId});
        }

        @Override
        protected void responseCodeReceived(ResponseCode code) {
            if (code != ResponseCode.RESULT_OK) {
                PurchaseSecurity.removeNonce(nonce);
            }
        }
    }

    private static class ConfirmNotifications extends PendingRequest {
        private final String[] notifyIds;

        ConfirmNotifications(String[] notifyIds) {
            super("CONFIRM_NOTIFICATIONS");
            this.notifyIds = notifyIds;
        }

        @Override
        protected void fill(Bundle request) {
            request.putStringArray("NOTIFY_IDS", notifyIds);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable. The service is only started.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        if (ACTION_CHECK_BILLING_SUPPORTED.equals(action)) {
            request(new CheckBillingSupported());
        } else if (ACTION_REQUEST_PURCHASE.equals(action)) {
            request(new Purchase(intent.getStringExtra("item_id"), intent.getStringExtra("developer_payload")));
        } else if ("com.ralnevan.android.iab.GET_PURCHASE_INFORMATION".equals(action)) {
            request(new GetPurchaseInformation(intent.getStringExtra("notification_id")));
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            onPurchaseStateChanged(startId, intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id gives -1, which never matches, since send does not keep -1. A
            // missing response_code reads as RESULT_ERROR.
            onResponseReceived(intent.getLongExtra("request_id", -1L), ResponseCode.valueOf(
                    intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal())));
        } else {
            DebugLog.warn(TAG, "unexpected action: " + action);
        }
    }

    /**
     * The Play Store's signed purchase data, from a PURCHASE_STATE_CHANGED broadcast.
     */
    protected abstract void onPurchaseStateChanged(int startId, String signedData, String signature);

    /**
     * The code of a RESPONSE_CODE broadcast, for the request sent with that id.
     */
    protected void onResponseReceived(long requestId, ResponseCode response) {
        // Removed, so each request hears its broadcast once. A repeated broadcast for the same id
        // is only logged.
        PendingRequest request = sent.remove(requestId);
        if (request == null) {
            DebugLog.warn(TAG, "Response " + response + " for no pending request: " + requestId);
            return;
        }
        request.responseCodeReceived(response);
    }

    protected PendingRequest getPendingRequest(long requestId) {
        // Looks up without removing, so the later broadcast still finds the request.
        return sent.get(requestId);
    }

    /**
     * Tells the Play Store that the notifications are done with, so it stops sending them.
     */
    public void confirmNotifications(String[] notifyIds) {
        request(new ConfirmNotifications(notifyIds));
    }

    private void request(PendingRequest request) {
        // When connected, the request goes at once. The queue was already emptied in
        // onServiceConnected, so order holds.
        if (market != null) {
            send(request);
            return;
        }
        // Queued before binding, so a failed bind reports this request too.
        waiting.add(request);
        if (!bound) {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            // Binding needs an explicit package on Android 5.0 and later. Without it, bindService
            // throws.
            intent.setPackage("com.android.vending");
            bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
            // Every waiting request fails with RESULT_BILLING_UNAVAILABLE. bound stays false, so
            // the next request tries to bind again.
            if (!bound) {
                DebugLog.warn(TAG, "The Play Store's billing service cannot be bound.");
                while (!waiting.isEmpty()) {
                    waiting.removeFirst().responseCodeReceived(ResponseCode.RESULT_BILLING_UNAVAILABLE);
                }
            }
        }
    }

    private void send(PendingRequest request) {
        Bundle bundle = new Bundle();
        bundle.putString("BILLING_REQUEST", request.name);
        bundle.putInt("API_VERSION", 1);
        bundle.putString("PACKAGE_NAME", getPackageName());
        // Filled after the common keys, so a request's own values could overwrite them.
        request.fill(bundle);
        ResponseCode code;
        try {
            Bundle response = market.sendBillingRequest(bundle);
            // A missing RESPONSE_CODE reads as RESULT_ERROR.
            code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
            long requestId = response.getLong("REQUEST_ID", -1L);
            // Called before the code is checked, so Purchase looks for its buy page whatever the
            // code says.
            request.responseReceived(response);
            // Only an OK answer with a request id waits for the broadcast. For example, an answer
            // without REQUEST_ID gets its code right away.
            if (code == ResponseCode.RESULT_OK && requestId != -1L) {
                sent.put(requestId, request);
                return;
            }
        } catch (RemoteException e) {
            DebugLog.warn(TAG, "The billing request " + request.name + " failed", e);
            // A failed call is reported as RESULT_SERVICE_UNAVAILABLE and is not kept in sent.
            code = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
        }
        request.responseCodeReceived(code);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        market = IMarketBillingService.Stub.asInterface(binder);
        // Waiting requests are sent in order, now that market is set.
        while (!waiting.isEmpty()) {
            send(waiting.removeFirst());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // sent is kept, since broadcasts for those requests can still arrive.
        market = null;
    }

    @Override
    public void onDestroy() {
        // unbindService on a connection that was never bound throws, hence the check.
        if (bound) {
            unbindService(this);
        }
        super.onDestroy();
    }
}
