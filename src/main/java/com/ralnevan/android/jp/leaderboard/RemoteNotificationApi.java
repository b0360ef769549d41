/*
 * Three JSON-RPC calls for the app's remote notifications: send a payload to a recipient, read the
 * signed-in user's enabled state, and update that state. Each builds its params against "@app",
 * and the two config calls also target "@me". Each call hands its own handler to the API client,
 * and the handler turns a successful reply into the matching callback result. In every handler,
 * transport failures become NETWORK_UNAVAILABLE and API errors are forwarded unchanged. Failures
 * while building a request become BAD_REQUEST or RALNEVAN_NOT_INITIALIZED.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.OAuthHttpClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteNotificationApi {

    /**
     * A null payload or an empty or null message is rejected as INVALID_DATA before any request.
     * recipientId is not checked; with org.json, putting a null value removes the key, so a null
     * recipient is simply left out of the params.
     */
    public static void send(String recipientId, RemoteNotificationPayload notification,
                            RemoteNotification.OnSendComplete callback) {
        if (notification == null || notification.getMessage() == null
                || notification.getMessage().length() == 0) {
            callback.onError(new Error(ErrorCode.INVALID_DATA));
            return;
        }

        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("recipientId", recipientId);
            params.put("groupId", "@all");

            // The payload is nested as {"remoteNotification": {"payload": {...}}} instead of being
            // placed directly in params.
            JSONObject remoteNotification = new JSONObject();
            remoteNotification.put("payload", notification.toJsonObject());
            params.put("remoteNotification", remoteNotification);

            client.callJsonRpc("remotenotification.send", params, new SendHandler(
                    callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }
    
    /**
     * Requests only the "state" field of the user's config; GetEnabledHandler reads that same key
     * from the reply.
     */
    public static void getEnabled(RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback) {
        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONArray fields = new JSONArray();
            fields.put("state");
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("fields", fields);
            client.callJsonRpc("remotenotification.getConfig", params, new GetEnabledHandler(callback));

        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Sends {"config": {"state": isEnabled}}; the reply body is not used, and any success counts
     * as done.
     */
    public static void setEnabled(boolean isEnabled, RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback) {
        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject config = new JSONObject();
            config.put("state", isEnabled);
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("config", config);
            
            client.callJsonRpc("remotenotification.updateConfig", params, new SetEnabledHandler(callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Forwards the whole reply wrapped in a RemoteNotificationResponse, without checking any field
     * here.
     */
    protected final static class SendHandler extends JsonResponseHandler {
        protected RemoteNotification.OnSendComplete callback;

        SendHandler(RemoteNotification.OnSendComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject data) {

            DebugLog.debug("JPRemoteNotification", "send response from server:" + data);
            // No parsing happens here, so this handler never reports SERVER_UNEXPECTED_RESPONSE.
            callback.onSuccess(new RemoteNotificationResponse(data));
        }

        @Override
        public final void onFailure(Throwable throwable, String response) {
            DebugLog.error("JPRemoteNotification",
                    "send - request failure due to not connecting to the server: "
                            + throwable.getMessage());
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onApiError(Error error, JSONObject data) {
            DebugLog.error("JPRemoteNotification",
                    "send - request failure" + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }
    
    /**
     * Reads the enabled flag from the "state" key of a successful reply.
     */
    protected final static class GetEnabledHandler extends JsonResponseHandler {
        protected RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback;

        GetEnabledHandler(RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject data) {
            DebugLog.debug("JPRemoteNotification", "getRemoteNotificationsEnabled response from server:"
                    + data);
            try {
                // A missing or non-boolean "state" throws JSONException, which is reported as
                // SERVER_UNEXPECTED_RESPONSE instead of a value.
                callback.onSuccess(data.getBoolean("state"));
            } catch (JSONException ex) {
                callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, ex));
            }
        }

        @Override
        public final void onFailure(Throwable throwable, String response) {
            DebugLog.error("JPRemoteNotification",
                    "getRemoteNotificationsEnabled - request failure due to not connecting to the server: "
                            + throwable.getMessage());
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onApiError(Error error, JSONObject data) {
            DebugLog.error("JPRemoteNotification", "getRemoteNotificationsEnabled - request failure"
                    + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }

    /**
     * Completes the update callback with no value, because setEnabled needs only success or
     * failure.
     */
    protected final static class SetEnabledHandler extends JsonResponseHandler {
        protected RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback;

        SetEnabledHandler(RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject data) {
            DebugLog.debug("JPRemoteNotification", "setRemoteNotificationsEnabled response from server:"
                    + data);
            // Any successful reply counts as done; its content is only logged.
            callback.onSuccess();
        }

        @Override
        public final void onFailure(Throwable throwable, String response) {
            DebugLog.error("JPRemoteNotification",
                    "setRemoteNotificationsEnabled - request failure due to not connecting to the server: "
                            + throwable.getMessage());
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onApiError(Error error, JSONObject data) {
            DebugLog.error("JPRemoteNotification", "setRemoteNotificationsEnabled - request failure"
                    + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }
}
