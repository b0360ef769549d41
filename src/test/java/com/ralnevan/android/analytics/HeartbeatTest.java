package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnevan.android.Ralnevan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The session heartbeat reaches the collector while the game is in front; registerTick keeps it going, stop() ends it. */
public class HeartbeatTest extends CollectorTest {

    @Test
    public void heartbeatWhileInFrontStopsInTheBack() throws Exception {
        initialize();
        signIn("alice");
        beat();
        JSONArray events = collected(2).getJSONArray("events");
        // The first event was sent before sign-in and carries no uid.
        assertFalse(events.getJSONObject(0).has("uid"));
        JSONObject event = events.getJSONObject(1);
        assertEquals("SHB", event.getString("evid"));
        assertEquals("1001", event.getString("uid"));
        assertEquals(DeviceId.getDeviceId(), event.getString("device_id"));
        assertEquals(Ralnevan.getSdkVersion(), event.getString("sdk_version"));
        // App id, service and market checked together as one string.
        assertEquals("100 JP mbga", event.getString("asku") + " " + event.getString("srvc") + " " + event.getString("market"));
        steps("background");
        beat();
        // The pause would let a background beat arrive; none must.
        Thread.sleep(3000);
        assertEquals(2, held().getJSONArray("events").length());
        steps("foreground");
        // Coming to the front sends a beat without waiting 30 s.
        assertEquals(3, collected(3).getJSONArray("events").length());
        // registerTick keeps the one beat going: the next 30 s bring one event, not two.
        steps("call com.ralnevan.android.unity3d.UnityProxy registerTick", "wait 50");
        beat();
        collected(4);
        // The pause would reveal a second beat from a duplicated timer.
        Thread.sleep(3000);
        assertEquals(4, held().getJSONArray("events").length());
        // stop() ends the beat with the game still in front.
        HeartbeatController.getInstance().stop();
        beat();
        Thread.sleep(3000);
        assertEquals(4, held().getJSONArray("events").length());
    }
}
