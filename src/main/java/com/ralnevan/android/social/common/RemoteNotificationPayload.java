package com.ralnevan.android.social.common;

import com.ralnevan.android.utils.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a remote notification, under the same keys the push delivers as intent extras:
 * "message", "style", "sound", "collapseKey", "iconUrl" and "extras". The style is "normal" unless
 * set; "largeIcon" shows the icon from iconUrl.
 */
public class RemoteNotificationPayload {
    /**
     * The defaults are never null, so a fresh payload writes every key.
     */
    private String message = "";
    private String style = "normal";
    private String sound = "";
    private String collapseKey = "";
    private String iconUrl = "";
    private Map<String, String> extras = new HashMap<String, String>();

    public RemoteNotificationPayload() {
    }

    public RemoteNotificationPayload(String message) {
        // Passing null here or to a setter drops that key from toJsonObject's output, since
        // JSONObject.put with a null value removes the key.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Never null; empty when no extras were set.
     */
    public Map<String, String> getExtras() {
        // This is the map itself, not a copy, so changes to it change the payload.
        return extras;
    }

    /**
     * A null map is taken as no extras.
     */
    public void setExtras(Map<String, String> extras) {
        // A non-null map is kept as given, not copied, so the caller's later changes show through.
        this.extras = (extras == null) ? new HashMap<String, String>() : extras;
    }

    /**
     * The extras are written as a JSON object of strings.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("style", style);
            json.put("sound", sound);
            json.put("collapseKey", collapseKey);
            json.put("iconUrl", iconUrl);
            JSONObject extrasJson = new JSONObject();
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                extrasJson.put(entry.getKey(), entry.getValue());
            }
            json.put("extras", extrasJson);
        } catch (JSONException e) {
            // Only a null key can fail here.
            DebugLog.error("RemoteNotificationPayload", "toJsonObject failed", e);
        }
        return json;
    }

    /**
     * Reads the keys toJsonObject writes; an absent key leaves its field as it is. "extras" may be
     * a JSON object or a string holding one, as in the push's intent extras.
     */
    public void fromJsonObject(JSONObject json) throws JSONException {
        message = json.optString("message", message);
        style = json.optString("style", style);
        sound = json.optString("sound", sound);
        collapseKey = json.optString("collapseKey", collapseKey);
        iconUrl = json.optString("iconUrl", iconUrl);
        Object extrasValue = json.opt("extras");
        if (extrasValue != null) {
            // A string value is parsed as JSON; text that is not an object throws JSONException.
            JSONObject extrasJson = (extrasValue instanceof JSONObject) ? (JSONObject) extrasValue
                    : new JSONObject(extrasValue.toString());
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> i = extrasJson.keys(); i.hasNext();) {
                String key = i.next();
                // getString turns number and boolean values into their text, so every extra
                // becomes a string.
                map.put(key, extrasJson.getString(key));
            }
            // The old extras are replaced, not merged with the new ones.
            extras = map;
        }
    }
}
