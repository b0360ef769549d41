/*
 * Asks the server to authorize an access token and returns the verifier it issues. authorizeToken
 * chooses a request client by the configured server environment and sends the token as
 * "accesstoken.authorizeToken". AuthorizeTokenHandler then reads "verifier" from the reply. Every
 * outcome, including failures before sending, reaches the same callback.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.http.BaseResponseHandler;
import com.ralnevan.android.http.RequestClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RequestClients;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthApi {
    /**
     * Authorize a token and pass its verifier to the callback.
     * @param token Token to authorize; null is sent as an empty string.
     * @param callback Callback for the result.
     */
    public static void authorizeToken(String token, final Auth.OnAuthorizeTokenComplete callback) {
        // A null token is not rejected; it is sent as an empty string and left for the server to
        // judge.
        String tokenStr = token == null ? "" : token;
        try {
            boolean autocommit;
            // The client's autocommit flag: SANDBOX sets it only when SdkUtils reports the sandbox
            // available, PRODUCTION always passes true, and any other environment passes false.
            switch (ServerUrls.getInstance().getEnvironment()) {
                case SANDBOX:
                    autocommit = SdkUtils.isSandboxAvailable();
                    break;
                case PRODUCTION:
                    autocommit = true;
                    break;
                default:
                    autocommit = false;
                    break;
            }
            // The flag chosen above is what sets this call apart from the other calls shown, which
            // all request the client with false.
            RequestClient client = RequestClients.getClient(autocommit);
            JSONObject parameter = new JSONObject();
            parameter.put("token", tokenStr);
            client.send("accesstoken.authorizeToken", parameter, new AuthorizeTokenHandler(callback));
        }
        catch (JSONException e) {
            // JSONException while building parameters maps to BAD_REQUEST, and SDKException below
            // to RALNEVAN_NOT_INITIALIZED.
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        }
        catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Reads the verifier from a successful reply and maps each failure onto the auth listener.
     */
    protected static final class AuthorizeTokenHandler extends BaseResponseHandler {
        protected Auth.OnAuthorizeTokenComplete callback;

        AuthorizeTokenHandler(Auth.OnAuthorizeTokenComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.info("JPAuth", "authorizeToken response from server:" + response);
            try {
                // getString throws when "verifier" is absent, and the catch below turns that into
                // an error.
                String verifier = response.getString("verifier");
                callback.onSuccess(verifier);
            }
            catch (JSONException e) {
                // A reply without a verifier is reported as UNAUTHORIZED with a fixed message
                // rather than as invalid data, and the JSONException itself is dropped.
                callback.onError(new Error(ErrorCode.UNAUTHORIZED.getCode(), "missing verifier"));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            DebugLog.error("JPAuth", "authorizeToken request failure due to not connecting to the server: " + error.getMessage());
            // Transport failures become NETWORK_UNAVAILABLE wrapping the cause; the content string
            // is ignored.
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onFailure(com.ralnevan.android.Error error, JSONObject content) {
            DebugLog.error("JPAuth", "authorizeToken request failure" + error.getCode() + " - " + error.getDescription());
            // Server-reported errors already arrive as an Error and reach the listener unchanged.
            callback.onError(error);
        }

    }
}
