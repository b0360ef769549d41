/*
 * Rewrites selected string fields of an event JSON in place. Each value is upper-cased with
 * Locale.US, and everything except ASCII letters and digits is then removed.
 */
package com.ralnevan.android.analytics;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class FieldNormalizer implements EventProcessor {

    /**
     * Fields to normalize; a field the event lacks is left untouched.
     */
    final Set<String> keys = new HashSet<String>();

    public FieldNormalizer() {
        keys.add("afam");
        keys.add("asku");
        keys.add("srcty");
        keys.add("evcl");
        keys.add("evid");
        keys.add("pltfmsku");
        keys.add("carr");
        keys.add("srv");
    }

    @Override
    public final void process(JSONObject object) throws JSONException {

        String value;
        for (String key : keys) {
            if (object.has(key)) {
                // upper case, without non-word characters and underscores
                value = object.getString(key).toUpperCase(Locale.US).replaceAll("[\\W_]+", "");
                // For example, "Android-pc_1" is stored as "ANDROIDPC1".
                object.put(key, value);
            }
        }
    }
}
