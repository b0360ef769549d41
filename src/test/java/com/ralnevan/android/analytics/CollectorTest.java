package com.ralnevan.android.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevan.android.GameTest;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

/**
 * A game whose heartbeat goes to the stand-in's collector. The SDK keeps its analytics in static
 * state, so each class holds one test (one JVM each).
 */
public abstract class CollectorTest extends GameTest {

    /** Thirty seconds pass on the main looper: the next heartbeat is due. */
    protected void beat() {
        // Advancing the main looper's clock by 30 s runs the due heartbeat; settle() lets the game
        // process what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        game.settle();
    }

    /** What the collector holds: batches, refused and events. */
    protected JSONObject held() throws Exception {
        try (InputStream in = new URL(server.getUrl() + "/pipes/r.2/bulk_record_stats").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits up to 10 s for the collector to hold that many events, and returns what it holds. */
    protected JSONObject collected(int events) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls, because uploads run off the test thread; returns whatever is held when time runs
        // out.
        while (held().getJSONArray("events").length() < events && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return held();
    }
}
