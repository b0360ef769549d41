package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote notification methods of the stand-in server: a notification sent is kept for its
 * recipient (delivering it to the device is the push service's part, which the host example's
 * broadcast stands in for), and each user's setting whether they receive them (on unless turned
 * off). In memory.
 */
final class Push {

    private final Rpc rpc;
    /** Notifications kept, by recipient. */
    private final Map<String, List<JSONObject>> kept = new HashMap<>();
    private final Map<String, Boolean> states = new HashMap<>();
    private int nextId = 1;

    Push(Rpc rpc) {
        this.rpc = rpc;
    }

    /**
     * Answers a remote notification method, or null when the method is not one of them.
     */
    synchronized JSONObject call(String method, JSONObject params, String me) throws Rpc.Failure, JSONException {
        switch (method) {
            case "remotenotification.send":
                return send(params, Rpc.me(me));
            case "remotenotification.getConfig":
                Boolean state = states.get(Rpc.me(me));
                return new JSONObject().put("state", state == null || state);
            case "remotenotification.updateConfig":
                states.put(Rpc.me(me), params.getJSONObject("config").getBoolean("state"));
                return new JSONObject();
            default:
                return null;
        }
    }

    /**
     * Keeps the notification for a known recipient; its answer is the notification kept.
     */
    private JSONObject send(JSONObject params, String me) throws Rpc.Failure, JSONException {
        String recipientId = params.optString("recipientId");
        if (rpc.user(recipientId) == null) {
            throw new Rpc.Failure(404, "No such user: " + recipientId);
        }
        JSONObject notification = new JSONObject().put("id", String.valueOf(nextId++)).put("senderId", me)
                .put("recipientId", recipientId)
                .put("payload", params.getJSONObject("remoteNotification").getJSONObject("payload"));
        if (!kept.containsKey(recipientId)) {
            kept.put(recipientId, new ArrayList<JSONObject>());
        }
        kept.get(recipientId).add(notification);
        return notification;
    }
}
