package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON-RPC 2.0 methods of the stand-in server. Every answer is HTTP 200 with a "result"
 * object or an "error" {code, message}; codes pass to the SDK as they are (401, 404, 4xxxx …).
 */
final class Rpc {

    /** A refused call: its code and message become the JSON-RPC error. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final PlatformServer server;
    private final JSONArray users;
    private final JSONArray apps;
    private final GameData gameData;
    final Bank bank;
    final Ads ads = new Ads();
    private final Push push;

    Rpc(PlatformServer server) throws IOException, JSONException {
        this.server = server;
        this.users = server.readData("users.json");
        this.apps = server.readData("apps.json");
        this.gameData = new GameData(this, server);
        this.bank = new Bank(server);
        this.push = new Push(this);
    }

    /**
     * Answers one JSON-RPC request for its signer: the signed-in user ("" without a session) and
     * the app, null when the signature is not valid.
     */
    String handle(String body, String[] signer) throws JSONException {
        // A body that is not JSON, or a request without a "method", ends in a JSONException thrown
        // out of handle instead of an answer, where JSON-RPC 2.0 answers with error -32700 or
        // -32600. A request without an "id" still gets an answer here with no "id" key, because
        // org.json drops a key put with null, where JSON-RPC 2.0 sends no reply to such a
        // notification.
        JSONObject request = new JSONObject(body);
        JSONObject response = new JSONObject();
        response.put("jsonrpc", "2.0");
        response.put("id", request.opt("id"));
        try {
            if (signer == null) {
                throw new Failure(401, "Invalid OAuth signature");
            }
            String userId = signer[0].isEmpty() ? null : signer[0];
            JSONObject params = request.optJSONObject("params");
            if (params != null && "@app".equals(params.optString("appId"))) {
                // "@app" stands for the app of the signed request.
                params.put("appId", signer[1]);
            }
            response.put("result", call(request.getString("method"), params, userId));
        } catch (Failure f) {
            response.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
        }
        return response.toString();
    }

    private JSONObject call(String method, JSONObject params, String userId) throws Failure, JSONException {
        if (params == null) {
            params = new JSONObject();
        }
        switch (method) {
            case "people.get":
                return peopleGet(params, me(userId));
            case "people.registerNickname":
                return registerNickname(params.optString("nickname").trim(), me(userId));
            default:
                JSONObject result = gameData.call(method, params, userId);
                if (result == null) {
                    result = bank.call(method, params, userId);
                }
                if (result == null) {
                    result = ads.call(method, params, userId);
                }
                if (result == null) {
                    result = push.call(method, params, userId);
                }
                if (result == null) {
                    throw new Failure(-32601, "Method not found: " + method);
                }
                return result;
        }
    }

    static String me(String userId) throws Failure {
        if (userId == null) {
            throw new Failure(401, "Unauthorized");
        }
        return userId;
    }

    /**
     * "@me" or a user id as the SDK sends it.
     */
    private static String resolve(String id, String me) {
        return "@me".equals(id) ? me : id;
    }

    /**
     * The app of a consumer key, or null.
     */
    JSONObject app(String consumerKey) throws JSONException {
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("consumerKey").equals(consumerKey)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject userByLoginId(String loginId) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("loginId").equals(loginId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject user(String id) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(id)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The public fields of a user that were asked for, with "id" always.
     */
    private static JSONObject person(JSONObject user, JSONArray fields) throws JSONException {
        JSONObject person = new JSONObject();
        person.put("id", user.getString("id"));
        for (int i = 0; fields != null && i < fields.length(); i++) {
            String field = fields.getString(i);
            if (user.has(field) && !field.equals("password") && !field.equals("loginId") && !field.equals("friends")) {
                person.put(field, user.get(field));
            }
        }
        return person;
    }

    /**
     * A page of a list: startIndex counts from 1; no count (or 0) asks for the rest of the list.
     */
    static JSONObject page(List<JSONObject> entries, JSONObject params) throws JSONException {
        int start = Math.max(1, params.optInt("startIndex", 1));
        int count = params.optInt("count", 0);
        if (count <= 0) {
            count = entries.size();
        }
        JSONArray entry = new JSONArray();
        for (int i = start - 1; i < entries.size() && entry.length() < count; i++) {
            entry.put(entries.get(i));
        }
        return new JSONObject().put("entry", entry).put("startIndex", start).put("itemsPerPage", entry.length())
                .put("totalResults", entries.size());
    }

    /**
     * A nickname no other user holds becomes the user's; a taken one is refused with 70002.
     */
    private synchronized JSONObject registerNickname(String nickname, String me) throws Failure, JSONException {
        if (nickname.isEmpty()) {
            throw new Failure(400, "Nickname is empty");
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("id").equals(me) && user.getString("nickname").equalsIgnoreCase(nickname)) {
                throw new Failure(70002, "Name Taken");
            }
        }
        user(me).put("nickname", nickname);
        return new JSONObject().put("nickname", nickname);
    }

    private JSONObject peopleGet(JSONObject params, String me) throws Failure, JSONException {
        JSONArray fields = params.optJSONArray("fields");
        Object userId = params.opt("userId");
        if (userId instanceof JSONArray) {
            JSONArray ids = (JSONArray) userId;
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject user = user(resolve(ids.getString(i), me));
                if (user != null) {
                    found.add(person(user, fields));
                }
            }
            return page(found, params);
        }
        JSONObject user = user(resolve(String.valueOf(userId), me));
        if (user == null) {
            throw new Failure(404, "The specified user was not found");
        }
        if (!"@friends".equals(params.optString("groupId"))) {
            return person(user, fields);
        }
        boolean hasApp = "hasApp".equals(params.optString("filterBy"));
        List<JSONObject> friends = new ArrayList<>();
        JSONArray ids = user.getJSONArray("friends");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject friend = user(ids.getString(i));
            if (friend != null && (!hasApp || friend.optBoolean("hasApp"))) {
                friends.add(person(friend, fields));
            }
        }
        return page(friends, params);
    }
}
