package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * The server's answer to a remote notification send, kept as it came.
 */
public class RemoteNotificationResponse {
    private JSONObject result;

    /**
     * A null result is kept as an empty object.
     */
    public RemoteNotificationResponse(JSONObject result) {
        this.result = (result == null) ? new JSONObject() : result;
    }

    public JSONObject toJsonObject() {
        // Returns the held object itself, never null; changes made to it are kept.
        return result;
    }
}
