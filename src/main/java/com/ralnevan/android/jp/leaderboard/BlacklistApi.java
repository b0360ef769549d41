/*
 * Reads which users a given user has blacklisted, optionally narrowed to one person, with paging.
 * checkBlacklist validates the user id, fills in defaults for the optional arguments, and sends
 * "blacklist.get" with a CheckBlacklistHandler that also carries the paging used. The handler
 * accepts either an "entry" array or a single bare result. It passes each "targetId" through
 * User.stripUserId and reports the ids together with a PagingResult.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.BaseResponseHandler;
import com.ralnevan.android.http.RequestClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RequestClients;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlacklistApi {
    /**
     * Obtain the set of users who are blacklisted by the user specified by id.
     * @param fromUserId Id of the user whose blacklist is read; must not be empty.
     * @param personId [Optional] Target person to check against the user's blacklist.
     * @param paging [Optional] Paging of the result.
     * @param callback Callback for the result.
     */
    public static void checkBlacklist(String fromUserId, String personId, PagingOption
            paging, final Blacklist.OnCheckBlacklistComplete callback) {
        // Only the user id is required; null or empty fails at once with BAD_REQUEST and a set
        // description, and nothing is sent.
        if (fromUserId == null || fromUserId.length() == 0) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("userId should not be empty");
            callback.onError(error);
        } else {
            // Null personId and paging are replaced with defaults, so the rest of the method never
            // checks for null.
            String localPersonId = (personId == null) ? "" : personId;
            PagingOption localPaging = (paging == null) ? new PagingOption() : paging;
            try {
                RequestClient client = RequestClients.getClient(false);
                JSONObject parameter = new JSONObject();
                parameter.put("userId", fromUserId);
                parameter.put("groupId", "@all");
                // personId is sent only when non-empty, so null and "" both mean no target filter.
                if (!localPersonId.isEmpty()) {
                    parameter.put("personId", localPersonId);
                }
                // Paging goes out as "startIndex" and "count"; with null paging these are whatever
                // a new PagingOption holds.
                parameter.put("startIndex", localPaging.start);
                parameter.put("count", localPaging.count);
                // The effective paging option travels with the handler because the single-result
                // branch copies its start and count.
                client.send("blacklist.get", parameter, new CheckBlacklistHandler(callback, localPaging));
            }
            catch (JSONException e) {
                callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
            }
            catch (SDKException e) {
                callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    protected static final class CheckBlacklistHandler extends BaseResponseHandler {
        protected Blacklist.OnCheckBlacklistComplete callback;
        /**
         * The paging actually sent, defaults included; only the single-result branch reads it.
         */
        protected PagingOption pagingOption;

        CheckBlacklistHandler(Blacklist.OnCheckBlacklistComplete callback, PagingOption pagingOption) {
            super(callback);
            this.callback = callback;
            this.pagingOption = pagingOption;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.info("RalnevanJsonHttpResponseHandler", "checkBlacklist response from server:" + response);
            try {
                ArrayList<String> blacklisted = new ArrayList<String>();
                PagingResult paging = new PagingResult();
                // For example {"entry":[{"targetId":"a"},{"targetId":"b"}]} gives two stripped ids
                // in array order; any entry lacking targetId aborts the whole result.
                if (response.has("entry")) {
                    JSONArray entries = response.getJSONArray("entry");
                    int total = entries.length();
                    for (int i = 0; i < total; i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        String id = entry.getString("targetId");
                        blacklisted.add(User.stripUserId(id));
                    }
                } else {
                    // Single result without an "entry" array
                    String id = response.getString("targetId");
                    blacklisted.add(User.stripUserId(id));
                    // A single result reuses the request's start and count, with total set to 1.
                    paging.start = this.pagingOption.start;
                    paging.count = this.pagingOption.count;
                    paging.total = 1;
                }
                // This runs in both branches and after the presets above, so whatever it reads
                // from the response is applied last.
                paging.setFromResponseJson(response);
                callback.onSuccess(blacklisted, paging);
            }
            catch (JSONException e) {
                DebugLog.warn("JPBlacklist", "checkBlacklist - response from server had invalid data: " + response, e);
                // Malformed replies map to SERVER_UNEXPECTED_RESPONSE, and no partial list reaches
                // the callback.
                callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            DebugLog.error("RalnevanJsonHttpResponseHandler", "get blacklist request failure due to not connecting to the server: " + error.getMessage());
            // Transport failures become NETWORK_UNAVAILABLE, while server errors below pass
            // through unchanged.
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onFailure(Error error, JSONObject content) {
            DebugLog.error("RalnevanJsonHttpResponseHandler", "get blacklist request failure" + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }
}
