package com.ralnevan.android.ad;

import android.text.TextUtils;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.RalnevanJsonHttpResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informs the SDK about events relevant to Ralnevan internal ads.
 */
public final class RalnevanAdEventReporter {

    /**
     * A listener to send event complete to the application.
     */
    public interface OnSendCustomEventComplete {
        
        /**
         * Called when send event success.
         */
        public void onSuccess();

        /**
         * Called when send event fails.
         * 
         * @param error The error describing the send event failure
         */
        public void onError(Error error);
    }

    /**
     * Informs Ralnevan that a custom event has occurred
     * 
     * @param eventId An event-specific identifier
     * @param listener The listener
     */
    public static void sendCustomEvent(String eventId,
            OnSendCustomEventComplete listener) {
        // An empty or null eventId is a caller error and throws instead of reaching the listener.
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        String duid = SdkUtils.getInstance().getDuid();

        try {
            JsonRpcClient client = new JsonRpcClient(NetworkUtils.createApiClient(false));
            JSONObject params = new JSONObject();
            // "@app" is sent literally as the appId value.
            params.put("appId", "@app");
            params.put("duid", duid);
            params.put("eventId", eventId);
            // The listener is never null-checked here or in the handler, so a null listener fails
            // on the first callback or error path.
            client.request("app.fireCustomEvent", params, new CustomEventResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            // SDKException from the client setup is reported as RALNEVAN_NOT_INITIALIZED through the
            // listener rather than thrown.
            listener.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Maps the three response outcomes to the listener. A transport failure becomes
     * NETWORK_UNAVAILABLE, and a server error is passed on unchanged.
     */
    private static final class CustomEventResponseHandler extends RalnevanJsonHttpResponseHandler {
        
        protected OnSendCustomEventComplete listener;

        CustomEventResponseHandler(OnSendCustomEventComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.debug("RalnevanJsonHttpResponseHandler",
                    "sendCustomEvent - response from server:" + response);
                listener.onSuccess();
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            DebugLog.error("RalnevanJsonHttpResponseHandler",
                    "sendCustomEvent - request failure due to not connecting to the server: "
                            + error.getMessage());
            listener.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error error, JSONObject content) {
            DebugLog.error("RalnevanJsonHttpResponseHandler",
                    "sendCustomEvent - request failure" + error.getCode() + " - "
                            + error.getDescription());
            listener.onError(error);
        }
    }
}
