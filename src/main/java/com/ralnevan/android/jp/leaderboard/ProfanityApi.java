/*
 * Sends a piece of text to the "profanity.check" JSON-RPC method and reports the server's "valid"
 * flag to the callback as a boolean. Request-building failures map to BAD_REQUEST or
 * RALNEVAN_NOT_INITIALIZED, transport failures map to NETWORK_UNAVAILABLE, and API errors are
 * forwarded unchanged.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.OAuthHttpClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfanityApi {

    public static void checkProfanity(String textToCheck,
                                      Profanity.OnCheckProfanityComplete callback) {

        try {
            // Null text is replaced so the request always carries a "text" value.
            if (textToCheck == null) {
                textToCheck = "";
            }

            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("text", textToCheck);
            client.callJsonRpc("profanity.check", params, new CheckProfanityHandler(
                    callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Turns the server reply into a single boolean, or into an error when the reply lacks a usable
     * "valid" flag.
     */
    protected final static class CheckProfanityHandler extends JsonResponseHandler {
        protected Profanity.OnCheckProfanityComplete callback;

        CheckProfanityHandler(Profanity.OnCheckProfanityComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject data) {

            DebugLog.debug("RalnevanJsonHttpResponseHandler",
                    "checkProfanity response from server:" + data);

            try {
                // org.json getBoolean accepts a boolean or the strings "true" or "false"; a
                // missing or other value throws JSONException, which is logged with the raw reply
                // and reported as SERVER_UNEXPECTED_RESPONSE.
                boolean isValidString = data.getBoolean("valid");
                callback.onSuccess(isValidString);
            } catch (JSONException ex) {

                DebugLog.warn("JPProfanity",
                        "checkProfanity - response from server had invalid data: " + data, ex);
                callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, ex));
            }
        }

        @Override
        public final void onFailure(Throwable throwable, String response) {
            DebugLog.error("RalnevanJsonHttpResponseHandler",
                    "checkProfanity - request failure due to not connecting to the server: "
                            + throwable.getMessage());
            // The response text argument is ignored; only the throwable is wrapped.
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onApiError(Error error, JSONObject data) {
            DebugLog.error("RalnevanJsonHttpResponseHandler", "checkProfanity - request failure"
                    + error.getCode() + " - " + error.getDescription());
            callback.onError(error);
        }
    }
}
