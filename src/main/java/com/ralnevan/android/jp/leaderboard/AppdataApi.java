/*
 * Reads, writes and deletes key-value app data through three static calls: "appdata.get",
 * "appdata.update" and "appdata.delete". Each call sends one JSON request with the fixed selectors
 * "@app", "@me" and "@self". Each call validates its input, builds the parameters, and hands the
 * send to a handler class that reports back on the same callback. Before sending, a JSONException
 * maps to BAD_REQUEST and an SDKException to RALNEVAN_NOT_INITIALIZED; afterwards, transport
 * failures become NETWORK_UNAVAILABLE and server errors pass through. Empty input is treated
 * differently by each call: get still sends an empty key list, update succeeds with null, and
 * delete fails.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.BaseResponseHandler;
import com.ralnevan.android.http.RequestClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RequestClients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppdataApi {
    /**
     * Get specified entries data.
     * @param keys [Optional] An array of keys to get values of. A null list is sent as an empty one.
     * @param callback Callback for the result.
     */
    public static void getEntries(ArrayList<String> keys, final Appdata.OnGetEntriesComplete callback) {
        // Unlike update and delete, a null key list is not an error: it becomes an empty list and
        // the request is still sent.
        if (keys == null) {
            keys = new ArrayList<String>();
        }
        JSONArray keysJson = null;
        try {
            // Keys are copied one by one in list order; duplicates are kept as given.
            keysJson = new JSONArray();
            for (String key : keys) {
                keysJson.put(key);
            }
            RequestClient client = RequestClients.getClient(false);
            JSONObject parameter = new JSONObject();
            parameter.put("keys", keysJson);
            parameter.put("appId", "@app");
            parameter.put("userId", "@me");
            parameter.put("groupId", "@self");
            client.send("appdata.get", parameter, new GetEntriesHandler(callback));
        }
        catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        }
        catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Update entries data.
     * @param entries Entries to update. The dictionary of Key-Value pairs. If null or empty, nothing is sent and the callback succeeds with null.
     * @param callback Callback for the result.
     */
    public static void updateEntries(HashMap<String, String> entries, final Appdata.OnUpdateEntriesComplete callback) {
        // Nothing is sent for null or empty entries, and the callback succeeds with null rather
        // than an empty list, so listeners must handle a null key list.
        if (null == entries || entries.isEmpty()) {
            DebugLog.warn("JPAppdata", "Entries for update is not specified.");
            callback.onSuccess(null);
        } else {
            try {
                RequestClient client = RequestClients.getClient(false);
                JSONObject parameter = new JSONObject();
                JSONArray keysJson = new JSONArray();
                JSONObject dataJson = new JSONObject();
                Set<Map.Entry<String, String>> entriesSet = entries.entrySet();
                // One pass fills both the "fields" array and the "data" object, so every key
                // listed in fields also appears in data; for example {"a":"1","b":"2"} gives
                // fields ["a","b"] in the map's iteration order and data {"a":"1","b":"2"}.
                for (Iterator<Map.Entry<String,String>> i = entriesSet.iterator(); i.hasNext();) {
                    Map.Entry<String, String> entry = i.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    keysJson.put(key);
                    dataJson.put(key, value);
                }
                parameter.put("fields", keysJson);
                parameter.put("data", dataJson);
                parameter.put("appId", "@app");
                parameter.put("userId", "@me");
                parameter.put("groupId", "@self");
                // The entries map goes to the handler so the success callback can report which
                // keys were updated.
                client.send("appdata.update", parameter, new UpdateEntriesHandler(callback, entries));
            }
            catch (JSONException e) {
                callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
            }
            catch (SDKException e) {
                callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Delete specified entries data.
     * @param keys [Required] List of keys specified the data to delete.
     * @param callback Callback for the result.
     */
    public static void deleteEntries(ArrayList<String> keys, final Appdata.OnDeleteEntriesComplete callback) {
        // Null or empty keys fail with BAD_REQUEST, unlike updateEntries, which treats the same
        // case as success.
        if (null == keys || keys.isEmpty()) {
            DebugLog.warn("JPAppdata", "Keys for delete is not specified.");
            callback.onError(new Error(ErrorCode.BAD_REQUEST));
        } else {
            try {
                RequestClient client = RequestClients.getClient(false);
                JSONObject parameter = new JSONObject();
                // The JSONArray collection constructor carries the keys over in list order.
                parameter.put("keys", new JSONArray(keys));
                parameter.put("appId", "@app");
                parameter.put("userId", "@me");
                parameter.put("groupId", "@self");
                client.send("appdata.delete", parameter, new DeleteEntriesHandler(callback, keys));
            }
            catch (JSONException e) {
                callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
            }
            catch (SDKException e) {
                callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Reports the outcome of a delete; on success it hands back the requested keys, not anything
     * read from the response.
     */
    protected static final class DeleteEntriesHandler extends BaseResponseHandler {
        protected Appdata.OnDeleteEntriesComplete callback;
        /**
         * The key list given to deleteEntries, held by reference, so its contents are read only
         * when the response arrives.
         */
        protected List<String> keys;

        DeleteEntriesHandler(final Appdata.OnDeleteEntriesComplete callback, List<String> keys) {
            super(callback);
            this.callback = callback;
            this.keys = keys;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.info("JPAppdata", "deleteEntries response from server:" + response);
            // The keys are copied into a fresh ArrayList, so the listener gets its own list rather
            // than the caller's.
            ArrayList<String> processedKeys = new ArrayList<String>();
            for (String key : keys)
                processedKeys.add(key);
            this.callback.onSuccess(processedKeys);
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            DebugLog.error("JPAppdata", "deleteEntries request failure due to not connecting to the server: " + error.getMessage());
            this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onFailure(Error error, JSONObject content) {
            DebugLog.error("JPAppdata", "deleteEntries request failure" + error.getCode() + " - " + error.getDescription());
            this.callback.onError(error);
        }
    }

    /**
     * Reports the outcome of an update; like the delete handler, it answers success with the
     * requested keys.
     */
    protected static final class UpdateEntriesHandler extends BaseResponseHandler {
        protected Appdata.OnUpdateEntriesComplete callback;
        /**
         * The entries map given to updateEntries, held by reference and read only on success.
         */
        protected Map<String, String> entries;

        UpdateEntriesHandler(Appdata.OnUpdateEntriesComplete callback, Map<String, String> entries) {
            super(callback);
            this.callback = callback;
            this.entries = entries;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.info("JPAppdata", "updateEntries response from server:" + response);
            // The key list comes from the entries map passed in, read when the response arrives,
            // and its order follows that map's key set.
            callback.onSuccess(new ArrayList<String>(entries.keySet()));
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            DebugLog.error("JPAppdata", "updateEntries request failure due to not connecting to the server: " + error.getMessage());
            this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onFailure(Error error, JSONObject content) {
            DebugLog.error("JPAppdata", "updateEntries request failure" + error.getCode() + " - " + error.getDescription());
            callback.onError(error);
        }
    }

    /**
     * Turns an "appdata.get" response into one flat map from keys to string values.
     */
    protected static final class GetEntriesHandler extends BaseResponseHandler {
        protected Appdata.OnGetEntriesComplete callback;

        GetEntriesHandler(Appdata.OnGetEntriesComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            try {
                DebugLog.info("JPAppdata", "getEntries - response from server:" + response);
                // The response must hold an "entry" object whose every value is itself an object;
                // anything else throws JSONException and ends in INVALID_DATA below.
                JSONObject entriesObject = response.getJSONObject("entry");
                HashMap<String, String> result = new HashMap<String, String>();
                // Flattens the nested objects under "entry" into one key-value map
                for (Iterator<String> i = entriesObject.keys(); i.hasNext();) {
                    JSONObject nestedJson = entriesObject.getJSONObject(i.next());
                    for (Iterator<String> j = nestedJson.keys(); j.hasNext();) {
                        final String entryKey = j.next();
                        // If the same key appears under two nested objects, the later put replaces
                        // the earlier: {"entry":{"x":{"k":"1"},"y":{"k":"2"}}} yields a single
                        // "k", holding whichever value came last in key iteration.
                        result.put(entryKey, nestedJson.getString(entryKey));
                    }
                }
                this.callback.onSuccess(result);
            }
            catch (JSONException e) {
                // Any parse error discards the partly filled map; the callback gets only
                // INVALID_DATA.
                DebugLog.warn("JPAppdata", "getEntries - response from server had invalid data: " + response, e);
                this.callback.onError(new Error(ErrorCode.INVALID_DATA, e));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            DebugLog.error("JPAppdata", "getEntries - request failure due to not connecting to the server: " + error.getMessage());
            // Transport failures become NETWORK_UNAVAILABLE, and server errors below pass through
            // unchanged.
            this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onFailure(Error error, JSONObject content) {
            DebugLog.error("JPAppdata", "getEntries - request failure" + error.getCode() + " - " + error.getDescription());
            this.callback.onError(error);
        }
    }
}
