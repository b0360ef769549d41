/*
 * Static entry points that build "people.get" JSON-RPC requests and report their results
 * asynchronously through callbacks. The requests cover the signed-in user, one user, a batch of
 * users, or a user's friends, optionally only friends that have the app. Each public method first
 * checks its input and reports bad input to the callback without sending anything. It then builds
 * its params, merging the requested fields through buildFields, and hands a handler to the API
 * client. GetUserHandler turns a single-user reply into a User or a not-found error.
 * GetUsersHandler turns a list or single-record reply into users plus paging info.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.OAuthHttpClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeopleApi {

    /**
     * Used only when the caller passes null fields; an empty array is not replaced, so it yields
     * just the required fields.
     */
    private static final User.Field[] DEFAULT_FIELDS = new User.Field[]{User.Field.DISPLAY_NAME};

    /**
     * Appended after the caller's fields in every request, skipping any already present, so these
     * fields are always asked for.
     */
    private static final User.Field[] REQUIRED_FIELDS = new User.Field[]{User.Field.ID,
            User.Field.NICKNAME, User.Field.HAS_APP, User.Field.THUMBNAIL_URL, User.Field.IS_VERIFIED, User.Field.IS_FAMOUS, User.Field.GRADE};

    public static void getSelf(User.Field[] fields, People.OnGetUserComplete callback) {

        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("userId", "@me");
            params.put("fields", User.fieldsToJsonArray(buildFields(fields)));
            client.callJsonRpc("people.get", params, new GetUserHandler(
                    callback));
        } catch (JSONException ex) {
            // A JSON build failure counts as a bad request. An SDKException from building or
            // sending the call is reported as RALNEVAN_NOT_INITIALIZED.
            callback.onError(new Error(
                    ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(
                    ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * userId must be a canonical decimal long as checked by isValidUserId; either failure is
     * reported as BAD_REQUEST and no request is made.
     */
    public static void getUser(String userId, User.Field[] fields, People.OnGetUserComplete callback) {
        // Checked separately only to give a distinct description; isValidUserId would also reject
        // null.
        if (userId == null) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("UserID is empty");
            callback.onError(error);
            return;
        }
        if (!isValidUserId(userId)) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("Illegal userId format");
            callback.onError(error);
            return;
        }

        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("fields", User.fieldsToJsonArray(buildFields(fields)));
            params.put("userId", userId);
            client.callJsonRpc("people.get", params, new GetUserHandler(
                    callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Reads at most the first 25 ids; later ids are neither checked nor sent, so 30 ids result in
     * a request for indices 0 to 24 only.
     */
    public static void getUsers(ArrayList<String> userIds, User.Field[] fields,
                                People.OnGetUsersComplete callback) {

        if (userIds == null || userIds.isEmpty()) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("UserIDs are empty");
            callback.onError(error);
            return;
        }

        // Sent as the userId param in place of a single id string.
        JSONArray userIdsJsonArray = new JSONArray();

        // At most 25 user ids are sent per request.
        for (int i = 0; i < userIds.size() && i < 25; i++) {
            String userIdItem = userIds.get(i);
            // Validation runs before any network call, so one bad id cancels the whole batch; for
            // ["12", "x"] the error names element[1].
            if (!isValidUserId(userIdItem)) {
                Error error = new Error();
                error.setCode(ErrorCode.BAD_REQUEST.getCode());
                error.setDescription(
                        "the \"userIds\" is invalid. (element["
                                + i + "] is not valid data)");
                callback.onError(error);
                return;
            }

            userIdsJsonArray.put(userIdItem);
        }

        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("userId", userIdsJsonArray);
            params.put("fields", User.fieldsToJsonArray(buildFields(fields)));
            // GetUsersHandler is used because the reply carries several users.
            client.callJsonRpc("people.get", params, new GetUsersHandler(
                    callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }


    public static void getFriends(String userId, User.Field[] fields,
                                  PagingOption option, People.OnGetUsersComplete callback) {

        if (userId == null) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("UserID is empty");
            callback.onError(error);
            return;
        }
        if (!isValidUserId(userId)) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("Illegal userId format");
            callback.onError(error);
            return;
        }

        // A null option is replaced by a fresh PagingOption with its default start and count.
        if (option == null) {
            option = new PagingOption();
        }

        // A start of 0 is sent as 1, and any other value is sent unchanged; this writes into the
        // caller's PagingOption object, which keeps start 1 afterwards.
        if (option.start == 0) {
            option.start = 1;
        }

        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("startIndex", option.start);
            params.put("count", option.count);
            params.put("fields", User.fieldsToJsonArray(buildFields(fields)));
            params.put("userId", userId);
            params.put("groupId", "@friends");
            client.callJsonRpc("people.get", params, new GetUsersHandler(
                    callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }


    /**
     * Same request as getFriends plus a filter, so the friend list is narrowed on the server side.
     */
    public static void getFriendsWithApp(String userId, User.Field[] fields,
                                         PagingOption option, People.OnGetUsersComplete callback) {

        if (userId == null) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("UserID is empty");
            callback.onError(error);
            return;
        }
        if (!isValidUserId(userId)) {
            Error error = new Error();
            error.setCode(ErrorCode.BAD_REQUEST.getCode());
            error.setDescription("Illegal userId format");
            callback.onError(error);
            return;
        }

        if (option == null) {
            option = new PagingOption();
        }

        if (option.start == 0) {
            option.start = 1;
        }

        try {
            OAuthHttpClient client = NetworkUtils.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("startIndex", option.start);
            params.put("count", option.count);
            params.put("fields", User.fieldsToJsonArray(buildFields(fields)));
            params.put("userId", userId);
            params.put("groupId", "@friends");
            // The three filter params together keep only friends whose hasApp equals 1.
            params.put("filterBy", "hasApp");
            params.put("filterOp", "equals");
            params.put("filterValue", 1);
            client.callJsonRpc("people.get", params, new GetUsersHandler(
                    callback));
        } catch (JSONException ex) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Parses the id as a long and prints it back, so the id passes only if the round trip gives
     * the same text. For example "42" passes, while "042" becomes "42" and fails. Text that is not
     * a number or is outside long range throws NumberFormatException, which is logged and returns
     * false.
     */
    private static boolean isValidUserId(String userId) {
        boolean isCorrectUserIdFormat = false;
        try {
            isCorrectUserIdFormat = String.valueOf(Long.parseLong(userId)).equals(userId);
        } catch (NumberFormatException ex) {
            DebugLog.debug("JPPeople", "catch NumberFormatException");
        }

        return isCorrectUserIdFormat;
    }

    /**
     * Copies into a new list, so neither the caller's array nor the constant arrays are changed.
     * The caller's fields come first in their order, then each missing required field. For example
     * [DISPLAY_NAME, ID] becomes [DISPLAY_NAME, ID, NICKNAME, HAS_APP, THUMBNAIL_URL, IS_VERIFIED,
     * IS_FAMOUS, GRADE].
     */
    private static User.Field[] buildFields(User.Field[] userFields) {
        ArrayList<User.Field> newFields = new ArrayList<User.Field>();

        if (userFields == null) {
            userFields = DEFAULT_FIELDS;
        }

        for (User.Field field : userFields) {
            newFields.add(field);
        }

        for (User.Field field : REQUIRED_FIELDS) {
            if (!newFields.contains(field)) {
                newFields.add(field);
            }
        }

        return newFields.toArray(new User.Field[newFields.size()]);
    }

    /**
     * Passes the callback to the base handler and also keeps a typed reference for the single-user
     * success path.
     */
    protected final static class GetUserHandler extends JsonResponseHandler {
        protected People.OnGetUserComplete callback;

        GetUserHandler(People.OnGetUserComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject data) {

            DebugLog.debug("JPPeople", "getUser response from server:" + data);

            User user = User.createFromJson(data);

            // A reply parsed into a User with a null or empty id is reported as RECORD_NOT_FOUND
            // rather than as a success.
            if (user.getId() == null || user.getId().length() == 0) {
                callback.onError(new Error(ErrorCode.RECORD_NOT_FOUND.getCode(), "The specified user was not found"));
            } else {
                callback.onSuccess(user);
            }
        }

        @Override
        public final void onFailure(Throwable throwable, String response) {
            DebugLog.error("JPPeople",
                    "getUser request failure due to not connecting to the server: "
                            + throwable.getMessage());
            // Transport failures become NETWORK_UNAVAILABLE; the response text argument is not
            // used.
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onApiError(Error error, JSONObject data) {
            DebugLog.error("JPPeople", "getUser request failure"
                    + error.getCode() + error.getDescription());
            // Errors reported by the API are passed to the caller unchanged.
            callback.onError(error);
        }
    }

    /**
     * Shared by getUsers, getFriends and getFriendsWithApp, which all expect a list of users and
     * paging info.
     */
    protected final static class GetUsersHandler extends JsonResponseHandler {
        protected People.OnGetUsersComplete callback;

        GetUsersHandler(People.OnGetUsersComplete callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject data) {
            // If the reply has neither "entry" nor "id", the caller gets an empty list with total
            // 0.
            ArrayList<User> users = new ArrayList<User>();
            PagingResult pageInfo = new PagingResult();

            DebugLog.debug("RalnevanJsonHttpResponseHandler",
                    "getUsers response from server:" + data);

            try {
                if (data.has("entry")) {
                    // Throws JSONException if "entry" or one of its items is not the expected JSON
                    // type; that is handled by the catch below.
                    JSONArray entries = data.getJSONArray("entry");

                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        users.add(User.createFromJson(entry));
                    }
                } else if (data.has("id")) {
                    // A single user record was received.
                    users.add(User.createFromJson(data));
                }

                // Without "totalResults" the total is the count received; for example, a
                // single-record reply gives total 1.
                if (data.has("totalResults")) {
                    pageInfo.setFromResponseJson(data);
                } else {
                    // No total in the response; use the number of users received.
                    pageInfo.total = users.size();
                }
            } catch (JSONException ex) {
                // Any users parsed before the error are dropped, and onSuccess is not called.
                callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, ex));
                return;
            }

            callback.onSuccess(users, pageInfo);
        }

        @Override
        public final void onFailure(Throwable throwable, String response) {
            DebugLog.error("RalnevanJsonHttpResponseHandler",
                    "getUsers request failure due to not connecting to the server: "
                            + throwable.getMessage());
            callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }

        @Override
        public final void onApiError(Error error, JSONObject data) {
            DebugLog.error("RalnevanJsonHttpResponseHandler", "getUsers request failure"
                    + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }

}
