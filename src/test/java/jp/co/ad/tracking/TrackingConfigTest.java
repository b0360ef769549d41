/*
 * Checks that a tracking record survives a failed upload and that its CSV form reads back
 * unchanged. The first send goes to a port with no listener, so the record stays pending. The
 * second goes to a local server and empties the pending list. The server's /tracking endpoint then
 * returns exactly the CSV of that record, with one retry counted. The ralnevan.server property is
 * switched between the two sends.
 */
package jp.co.ad.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/** Tracking records as CSV lines, posted in a batch to the stand-in server's tracking endpoint. */
@RunWith(RobolectricTestRunner.class)
public class TrackingConfigTest {

    private static TrackingRecord record() {
        TrackingRecord record = new TrackingRecord();
        record.setCategory(TrackingCategory.PURCHASE);
        record.setName("gem pack");
        record.setAppId("100");
        record.setPrice(1.5);
        record.setCount(2);
        record.setSendTime("2024-01-02 03:04:05");
        record.setReceiveTime("2024-01-02 03:04:06");
        return record;
    }

    @Test
    public void aFailedBatchIsKeptAndSentNextTime() throws Exception {
        PlatformServer server = PlatformServer.start(0, new File("stubs/server/data"));
        try {
            // Binding port 0 gets a free port, and closing it at once leaves nothing listening
            // there, so connecting to it is refused.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            System.setProperty("ralnevan.server", "http://127.0.0.1:" + closed.getLocalPort());
            TrackingConfig.add(record());
            finish(TrackingConfig.send());
            assertEquals(1, TrackingConfig.getPending().size());

            System.setProperty("ralnevan.server", server.getUrl());
            finish(TrackingConfig.send());
            assertEquals(0, TrackingConfig.getPending().size());
            // The expected line counts the one failed attempt as a retry.
            TrackingRecord retried = record();
            retried.incrementRetries();
            try (InputStream in = new URL(server.getUrl() + "/tracking").openStream()) {
                assertEquals(retried.toCsv(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCsvLineReadsBackToTheSameLine() {
        String line = record().toCsv();
        TrackingRecord back = new TrackingRecord();
        back.parse(line);
        assertEquals(line, back.toCsv());
    }

    private static void finish(HttpPostTask task) throws Exception {
        // Waits for the background send, then runs any messages it posted to the main looper, so
        // their effects show before the pending list is checked.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
