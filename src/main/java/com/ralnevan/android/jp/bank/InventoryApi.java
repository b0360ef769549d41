/*
 * Fetches one bank item by its id. getItem checks the id, builds a request that names the item and
 * the five fields wanted, and sends it as "bankinventory.get" with a GetItemHandler. The handler
 * turns a successful JSON response into ItemData and maps each kind of failure onto the caller's
 * callback. Errors found before sending and errors from the server both reach that same callback.
 */
package com.ralnevan.android.jp.bank;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.BaseResponseHandler;
import com.ralnevan.android.http.RequestClient;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RequestClients;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank inventory utility class
 */
public final class InventoryApi {

    /**
     * Get item data from bank
     * @param itemId Id of the item to get
     * @param callback Callback listener
     */
    public static void getItem(String itemId, final Inventory.OnGetItemComplete callback) {
        // A null or empty id is rejected before any client is fetched, so no request goes out and
        // the callback gets BAD_REQUEST at once.
        if (itemId == null || itemId.length() == 0) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Invalid Params : itemId is empty"));
            return;
        }
        try {
            RequestClient client = RequestClients.getClient(false);
            JSONObject json = new JSONObject();
            json.put("itemId", itemId);
            JSONArray fields = new JSONArray();
            // JSONArray.put returns the array, so the calls chain; the server is asked for exactly
            // these five fields, in this order.
            fields.put("id").put("price").put("imageUrl").put("name").put("description");
            json.put("fields", fields);
            client.send("bankinventory.get", json, new GetItemHandler(callback));
        } catch(JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch(SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }



    /**
     * Keeps the listener in its own typed field so the overrides can call the item-specific
     * onSuccess and onError.
     */
    protected static final class GetItemHandler extends BaseResponseHandler {
        protected Inventory.OnGetItemComplete callback;

        GetItemHandler(Inventory.OnGetItemComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.info("JPInventory", "getItem - response from server:" + response);
            // The whole response object is handed to ItemData.createFromJson; no field is checked
            // here.
            callback.onSuccess(ItemData.createFromJson(response));
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            // Transport failures become NETWORK_UNAVAILABLE wrapping the cause; the content string
            // is ignored.
            DebugLog.error("JPInventory", "getItem - request failure due to not connecting to the server: " + error.getMessage());
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onFailure(Error error, JSONObject content) {
            DebugLog.error("JPInventory", "getItem - request failure" + error.getCode() + error.getDescription());
            // Server-reported errors already arrive as an Error and are passed on unchanged.
            callback.onError(error);
        }

    }
}
