/*
 * Makes the collector answer down so the heartbeat's batch is kept in the analytics request store.
 * It then checks that the batch is sent once the collector recovers. Finally, a refused batch must
 * leave the store without being counted as an event.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnevan.android.http.storage.RequestStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A batch the collector does not take: kept while it is down, dropped without "success":true. */
public class CollectorDownTest extends CollectorTest {

    @Test
    public void batchKeptWhileDownAndDroppedWithoutSuccess() throws Exception {
        initialize();
        collected(1);
        RequestStore store = new RequestStore(RuntimeEnvironment.getApplication());
        store.createTable("analytics");
        steps("server /pipes/collector?answer=down");
        beat();
        for (long end = System.currentTimeMillis() + 10000; store.getOldestRequest() == null && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        // The stored payload's first CRLF-separated line is the JSON whose evts field is compared
        // later.
        String kept = new JSONObject(store.getOldestRequest().getPayload().split("\r\n")[0]).getString("evts");
        steps("server /pipes/collector?answer=ok");
        beat();
        // The kept batch arrives as the second of three events once the collector takes it again.
        assertEquals(kept, collected(3).getJSONArray("events").getJSONObject(1).getString("evts"));
        assertNull(store.getOldestRequest());
        steps("server /pipes/collector?answer=refuse");
        beat();
        for (long end = System.currentTimeMillis() + 10000; held().getInt("refused") == 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        // Extra time after the refusal is seen, for the store to drop the batch.
        Thread.sleep(500);
        assertNull(store.getOldestRequest());
        assertEquals(3, held().getJSONArray("events").length());
    }
}
