/*
 * Removes every character other than ASCII letters and digits from an event's evid value, in
 * place. For example, "SH-B_1" becomes "SHB1".
 */
package com.ralnevan.android.analytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sanitizes the event ids, and strips the non-alphanumeric characters.
 */
public final class EventIdSanitizer implements EventProcessor {

    /**
     * Keys to sanitize; a key the event lacks is skipped.
     */
    final Set<String> keys = new HashSet<String>();

    public EventIdSanitizer() {
        keys.add("evid");
    }

    @Override
    public final void process(JSONObject object) throws JSONException {

        String value;
        for (String key : keys) {
            if (object.has(key)) {
                value = object.getString(key);
                object.put(key, value == null ? null : value.replaceAll("[^a-zA-Z0-9]", ""));
            }
        }
    }
}
