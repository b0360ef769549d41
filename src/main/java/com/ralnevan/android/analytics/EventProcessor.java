package com.ralnevan.android.analytics;

import org.json.JSONObject;

/**
 * The abstract event processor interface.
 */
public interface EventProcessor {

    /**
     * Changes the event object in place, and a thrown exception drops the event.
     */
    void process(JSONObject object) throws Exception;
}
