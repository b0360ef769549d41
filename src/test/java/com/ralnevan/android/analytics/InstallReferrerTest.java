/*
 * Delivers an install referrer broadcast after start-up. It checks that the referrer is stored and
 * carried by the next heartbeat event, but not by the first.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnevan.android.TrackingReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Play Store's install referrer, stored and carried by later events. */
public class InstallReferrerTest extends CollectorTest {

    @Test
    public void laterEventsCarryTheInstallReferrer() throws Exception {
        initialize();
        // The first event goes out before the referrer exists, so it must not carry one.
        collected(1);
        steps("broadcast com.android.vending.INSTALL_REFERRER {\"referrer\":\"utm_source=store\"}");
        assertEquals("utm_source=store", TrackingReceiver.getInstallReferrer(RuntimeEnvironment.getApplication()));
        beat();
        JSONArray events = collected(2).getJSONArray("events");
        assertFalse(events.getJSONObject(0).has("install_referrer"));
        assertEquals("utm_source=store", events.getJSONObject(1).getString("install_referrer"));
    }
}
