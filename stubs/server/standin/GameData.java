package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game data methods of the stand-in server: app data per user, access-token authorization,
 * blacklist, profanity check, leaderboards with ranked scores, and text data. In memory, seeded
 * from the data files.
 */
final class GameData {

    private final Rpc rpc;
    private final Map<String, Map<String, String>> appdata = new HashMap<>();
    private final List<String> requestTokens = new ArrayList<>();
    private final JSONObject blacklist;
    private final JSONArray profanity;
    private final JSONArray leaderboards;
    /** Scores by leaderboard id, then user id. */
    private final Map<String, Map<String, Double>> scores = new HashMap<>();
    /** Text data entries by group name, then entry id. */
    private final Map<String, Map<String, JSONObject>> textdata = new HashMap<>();
    private int nextTextdataId = 1;

    GameData(Rpc rpc, PlatformServer server) throws IOException, JSONException {
        this.rpc = rpc;
        JSONArray tokens = server.readData("request_tokens.json");
        for (int i = 0; i < tokens.length(); i++) {
            requestTokens.add(tokens.getString(i));
        }
        blacklist = new JSONObject(server.readText("blacklist.json"));
        profanity = server.readData("profanity.json");
        leaderboards = server.readData("leaderboards.json");
        JSONObject seeded = new JSONObject(server.readText("scores.json"));
        for (Iterator<String> ids = seeded.keys(); ids.hasNext();) {
            String id = ids.next();
            Map<String, Double> board = new HashMap<>();
            JSONObject users = seeded.getJSONObject(id);
            for (Iterator<String> userIds = users.keys(); userIds.hasNext();) {
                String userId = userIds.next();
                board.put(userId, users.getDouble(userId));
            }
            scores.put(id, board);
        }
    }

    /**
     * Answers a game data method, or null when the method is not one of them.
     */
    synchronized JSONObject call(String method, JSONObject params, String me) throws Rpc.Failure, JSONException {
        switch (method) {
            case "appdata.get":
                return appdataGet(params, Rpc.me(me));
            case "appdata.update":
                return appdataUpdate(params, Rpc.me(me));
            case "appdata.delete":
                return appdataDelete(params, Rpc.me(me));
            case "accesstoken.authorizeToken":
                return authorizeToken(params, Rpc.me(me));
            case "blacklist.get":
                return blacklistGet(params, Rpc.me(me));
            case "profanity.check":
                return new JSONObject().put("valid", !containsProfanity(params.optString("text")));
            case "leaderboards.get":
                return leaderboardsGet(params);
            case "scores.get":
                return scoresGet(params, Rpc.me(me));
            case "scores.update":
                return scoresUpdate(params, Rpc.me(me));
            case "scores.delete":
                return scoresDelete(params, Rpc.me(me));
            case "textdata.get":
                return textdataGet(params);
            case "textdata.create":
                return textdataCreate(params, Rpc.me(me));
            case "textdata.update":
                return textdataChange(params, Rpc.me(me), false);
            case "textdata.delete":
                return textdataChange(params, Rpc.me(me), true);
            default:
                return null;
        }
    }

    // App data
    // ////////////////////////////////////////////////////////////////////////////
    private Map<String, String> appdataOf(String userId) {
        Map<String, String> data = appdata.get(userId);
        if (data == null) {
            data = new LinkedHashMap<>();
            appdata.put(userId, data);
        }
        return data;
    }

    private JSONObject appdataGet(JSONObject params, String me) throws JSONException {
        Map<String, String> data = appdataOf(me);
        JSONArray keys = params.optJSONArray("keys");
        JSONObject values = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (keys == null || keys.length() == 0 || keys.toString().contains("\"" + entry.getKey() + "\"")) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        return new JSONObject().put("entry", new JSONObject().put(me, values));
    }

    /**
     * A key in "fields" without a value in "data" is deleted.
     */
    private JSONObject appdataUpdate(JSONObject params, String me) throws JSONException {
        Map<String, String> data = appdataOf(me);
        JSONArray fields = params.getJSONArray("fields");
        JSONObject values = params.optJSONObject("data");
        for (int i = 0; i < fields.length(); i++) {
            String key = fields.getString(i);
            if (values != null && values.has(key) && !values.isNull(key)) {
                data.put(key, values.getString(key));
            } else {
                data.remove(key);
            }
        }
        return new JSONObject();
    }

    private JSONObject appdataDelete(JSONObject params, String me) throws JSONException {
        JSONArray keys = params.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            appdataOf(me).remove(keys.getString(i));
        }
        return new JSONObject();
    }

    /**
     * A request token the platform issued to the game's server is authorized once, for the signed-in
     * user, and gets a verifier.
     */
    private JSONObject authorizeToken(JSONObject params, String me) throws Rpc.Failure, JSONException {
        if (!requestTokens.remove(params.optString("token"))) {
            throw new Rpc.Failure(401, "Unknown or already authorized token");
        }
        return new JSONObject().put("verifier", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    private JSONObject blacklistGet(JSONObject params, String me) throws JSONException {
        String owner = params.optString("userId", me);
        JSONArray listed = blacklist.optJSONArray("@me".equals(owner) ? me : owner);
        String person = params.optString("personId", null);
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; listed != null && i < listed.length(); i++) {
            if (person == null || person.equals(listed.getString(i))) {
                entries.add(new JSONObject().put("targetId", "user:" + listed.getString(i)));
            }
        }
        return Rpc.page(entries, params);
    }

    private boolean containsProfanity(String text) throws JSONException {
        for (int i = 0; i < profanity.length(); i++) {
            if (text.toLowerCase(Locale.ROOT).contains(profanity.getString(i))) {
                return true;
            }
        }
        return false;
    }

    // Leaderboards
    // ////////////////////////////////////////////////////////////////////////////
    private JSONObject leaderboard(String id) throws Rpc.Failure, JSONException {
        for (int i = 0; i < leaderboards.length(); i++) {
            if (leaderboards.getJSONObject(i).getString("id").equals(id)) {
                return leaderboards.getJSONObject(i);
            }
        }
        throw new Rpc.Failure(404, "Leaderboard not found: " + id);
    }

    private JSONObject leaderboardsGet(JSONObject params) throws Rpc.Failure, JSONException {
        Object id = params.opt("leaderboardId");
        if (id instanceof String) {
            return leaderboard((String) id);
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < leaderboards.length(); i++) {
            JSONObject board = leaderboards.getJSONObject(i);
            if (id == null || ((JSONArray) id).toString().contains("\"" + board.getString("id") + "\"")) {
                found.add(board);
            }
        }
        return Rpc.page(found, params);
    }

    /**
     * The scores of a leaderboard, best first ("reverse" boards rank the lowest first), with
     * their ranks.
     */
    private List<JSONObject> ranked(JSONObject board) throws JSONException {
        Map<String, Double> boardScores = scores.get(board.getString("id"));
        List<Map.Entry<String, Double>> entries = new ArrayList<>(boardScores == null
                ? new HashMap<String, Double>().entrySet() : boardScores.entrySet());
        final boolean reverse = board.optBoolean("reverse");
        entries.sort((a, b) -> reverse ? Double.compare(a.getValue(), b.getValue()) : Double.compare(b.getValue(), a.getValue()));
        List<JSONObject> ranked = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            double value = entries.get(i).getValue();
            String format = board.optString("scoreFormat", "%s");
            String display = format.contains("%d") ? String.format(Locale.ROOT, format, (long) value)
                    : String.format(Locale.ROOT, format, value);
            ranked.add(new JSONObject().put("userId", entries.get(i).getKey()).put("value", value)
                    .put("displayValue", display).put("rank", i + 1));
        }
        return ranked;
    }

    private JSONObject scoreOf(JSONObject board, String userId) throws Rpc.Failure, JSONException {
        for (JSONObject score : ranked(board)) {
            if (score.getString("userId").equals(userId)) {
                return score;
            }
        }
        throw new Rpc.Failure(404, "No score for user " + userId);
    }

    private JSONObject scoresGet(JSONObject params, String me) throws Rpc.Failure, JSONException {
        JSONObject board = leaderboard(params.getString("leaderboardId"));
        String group = params.optString("groupId");
        if ("@self".equals(group)) {
            String userId = params.optString("userId", "@me");
            return scoreOf(board, "@me".equals(userId) ? me : userId);
        }
        List<JSONObject> listed = ranked(board);
        if ("@friends".equals(group)) {
            String friends = rpc.user(me).getJSONArray("friends").toString();
            for (Iterator<JSONObject> it = listed.iterator(); it.hasNext();) {
                String userId = it.next().getString("userId");
                if (!userId.equals(me) && !friends.contains("\"" + userId + "\"")) {
                    it.remove();
                }
            }
        }
        return Rpc.page(listed, params);
    }

    /**
     * A lower score replaces the kept one only where the board allows it ("reverse" boards keep
     * the lowest).
     */
    private JSONObject scoresUpdate(JSONObject params, String me) throws Rpc.Failure, JSONException {
        JSONObject board = leaderboard(params.getString("leaderboardId"));
        double value = params.getJSONObject("score").getDouble("value");
        Map<String, Double> boardScores = scores.get(board.getString("id"));
        if (boardScores == null) {
            boardScores = new HashMap<>();
            scores.put(board.getString("id"), boardScores);
        }
        Double kept = boardScores.get(me);
        boolean better = kept == null || (board.optBoolean("reverse") ? value < kept : value > kept);
        if (better || board.optBoolean("allowLowerScore")) {
            boardScores.put(me, value);
        }
        return scoreOf(board, me);
    }

    private JSONObject scoresDelete(JSONObject params, String me) throws Rpc.Failure, JSONException {
        JSONObject board = leaderboard(params.getString("leaderboardId"));
        Map<String, Double> boardScores = scores.get(board.getString("id"));
        if (boardScores == null || boardScores.remove(me) == null) {
            throw new Rpc.Failure(404, "No score for user " + me);
        }
        return new JSONObject();
    }

    // Text data
    // ////////////////////////////////////////////////////////////////////////////
    private Map<String, JSONObject> group(String name) {
        Map<String, JSONObject> group = textdata.get(name);
        if (group == null) {
            group = new LinkedHashMap<>();
            textdata.put(name, group);
        }
        return group;
    }

    private JSONObject textdataGet(JSONObject params) throws JSONException {
        Map<String, JSONObject> group = group(params.getString("textdataGroupName"));
        JSONArray ids = params.optJSONArray("textdataId");
        JSONArray entry = new JSONArray();
        for (JSONObject found : group.values()) {
            if (ids == null || ids.length() == 0 || ids.toString().contains("\"" + found.getString("id") + "\"")) {
                entry.put(found);
            }
        }
        return new JSONObject().put("entry", entry);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private JSONObject textdataCreate(JSONObject params, String me) throws JSONException {
        String groupName = params.getString("textdataGroupName");
        JSONObject given = params.getJSONObject("textdata");
        JSONObject entry = new JSONObject();
        entry.put("id", Integer.toString(nextTextdataId++));
        entry.put("groupName", groupName);
        entry.put("parentId", given.optString("parentId"));
        entry.put("writerId", me);
        entry.put("ownerId", given.optString("ownerId", me).isEmpty() ? me : given.optString("ownerId", me));
        entry.put("data", given.optString("data"));
        entry.put("status", given.optInt("status"));
        entry.put("publish", given.optString("publish", now()));
        entry.put("updated", now());
        group(groupName).put(entry.getString("id"), entry);
        return entry;
    }

    /**
     * Updates or deletes an entry; only its writer may.
     */
    private JSONObject textdataChange(JSONObject params, String me, boolean delete) throws Rpc.Failure, JSONException {
        Map<String, JSONObject> group = group(params.getString("textdataGroupName"));
        JSONObject entry = group.get(params.optString("textdataId"));
        if (entry == null) {
            throw new Rpc.Failure(404, "Text data not found: " + params.optString("textdataId"));
        }
        if (!entry.getString("writerId").equals(me)) {
            throw new Rpc.Failure(403, "Permission denied");
        }
        if (delete) {
            group.remove(entry.getString("id"));
        } else {
            JSONObject given = params.getJSONObject("textdata");
            entry.put("data", given.optString("data", entry.getString("data")));
            entry.put("status", given.optInt("status", entry.optInt("status")));
            entry.put("updated", now());
        }
        return new JSONObject();
    }
}
