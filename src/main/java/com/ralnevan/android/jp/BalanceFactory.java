package com.ralnevan.android.jp;

import com.ralnevan.android.bank.Account;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.OAuthHttpClient;
import com.ralnevan.android.jp.bank.TransactionApi;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
    This class provides access to the Mobacoin balance.
 */
public final class BalanceFactory {

    /**
     * Creates a BalanceGetter. Only callers of the allowed classes may use it;
     * any other caller gets an UnsupportedOperationException.
     */
    public static BalanceGetter create(final Object caller) {
        // Membership uses the exact runtime class, so subclasses of these types are refused. The
        // list is rebuilt on every call.
        ArrayList<Class<?>> acceptors = new ArrayList<Class<?>>() {
            {
                add(JPBalanceButton.class);
                add(TransactionApi.InventoryApi.BalanceRequester.class);
                add(TransactionApi.Transfer.BalanceRequester.class);
                add(com.ralnevan.android.bank.Account.class);
            }
        };

        // The caller must not be null, because getClass() would throw NullPointerException.
        if (!acceptors.contains(caller.getClass())) {
            String message = caller.getClass().getCanonicalName() + " is not allowed to access to the Mobacoin balance.";
            DebugLog.debug("BalanceFactory", message);
            throw new UnsupportedOperationException(message);
        }

        return new BalanceGetter() {
            @Override
            public void getBalance(OnGetBalanceComplete complete) {
                try {
                    OAuthHttpClient client = NetworkUtils.createApiClient(false);
                    JSONObject param = new JSONObject();
                    // Both values are sent as literal strings.
                    param.put("appId", "@app");
                    param.put("currencyId", "coin");
                    client.callJsonRpc("bankbalance.get", param, new BalanceCallback(complete));
                } catch (JSONException e) {
                    complete.onError(new com.ralnevan.android.Error(ErrorCode.BAD_REQUEST, e));
                } catch (SDKException e) {
                    complete.onError(new com.ralnevan.android.Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
                }
            }
        };
    }

    /**
     * The OnGetBalanceComplete provides the method to get the response result from server.
     */
    public static interface OnGetBalanceComplete {

        /**
         * This method will be invoked when response succeed.
         * @param balance Balance result.
         */
        public void onSuccess(Balance balance);

        /**
         * This method will be invoked when api call failed.
         * @param error The error that led to the failure.
         */
        public void onError(com.ralnevan.android.Error error);
    }


    public static interface BalanceGetter {
        public void getBalance(OnGetBalanceComplete complete);
    }

    /**
     * The Balance model class from getting from API response.
     */
    public static class Balance {
        public String state;
        public int limitation;
        public int balance;

        /**
         * Fills this Balance from a JSONObject.
         * @param json JSONObject contains all the data of a Balance.
         */
        public void setFromJson(JSONObject json) {
            // Missing fields become "" and 0 rather than failing, so a reply without "balance"
            // reads as a balance of 0.
            state = json.optString("state");
            limitation = json.optInt("limitation");
            balance = json.optInt("balance");
        }

        /**
         * Create Balance instance from a JSONObject.
         * @param json JSONObject contains all the data of a Balance.
         * @return A Balance instance.
         */
        public static Balance createFromJson(JSONObject json) {
            Balance balance = new Balance();
            balance.setFromJson(json);
            return balance;
        }

    }

    /**
     * Translates the HTTP client's callbacks into OnGetBalanceComplete. Transport failures map to
     * NETWORK_UNAVAILABLE, and API errors are forwarded unchanged.
     */
    protected static final class BalanceCallback extends JsonResponseHandler {
        protected OnGetBalanceComplete complete = null;

        BalanceCallback(OnGetBalanceComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public void onSuccess(JSONObject response) {
            DebugLog.debug("BalanceFactory", "getBalance - response from server:" + response);
            complete.onSuccess(Balance.createFromJson(response));
        }

        @Override
        public void onFailure(Throwable e, String response) {
            DebugLog.error("BalanceFactory", "getBalance - request failure due to not connecting to the server: " + e.getMessage());
            complete.onError(new com.ralnevan.android.Error(ErrorCode.NETWORK_UNAVAILABLE, e));
        }

        @Override
        public void onApiError(com.ralnevan.android.Error apiError, JSONObject apiResponse) {
            DebugLog.error("BalanceFactory", "getBalance - request failure" + apiError.getCode() + apiError.getDescription());
            complete.onError(apiError);
        }

    }
}
