package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.ad.tracking.HttpPostTask;
import jp.co.ad.tracking.TrackingCategory;
import jp.co.ad.tracking.TrackingConfig;
import jp.co.ad.tracking.TrackingRecord;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example of the tracking library (jp.co.ad.tracking), under Robolectric: a record is written as
 * its CSV line and read back; a batch is posted to a server that cannot be reached, and its entry
 * is kept; the next send posts it to the tracking endpoint of the stand-in server that the setting
 * "ralnevan.server" names. It prints what TrackingConfig is told (its log) and what the endpoint
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    /**
     * Same runner as AirHost's: traces of failures printed, exit code 0 only on success.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(TrackingExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TrackingRecord record = new TrackingRecord();
        record.setCategory(TrackingCategory.PURCHASE);
        record.setName("gem pack");
        record.setLang("ja");
        record.setAppId("100");
        record.setDeviceId("device-1");
        record.setCode(7);
        record.setPrice(1.99);
        record.setCount(2);
        record.setLabel("shop");
        record.setSendTime("2024-01-02 03:04:05");
        record.setReceiveTime("2024-01-02 03:04:06");
        // The line is written, parsed and written again; comparing the two printed lines shows
        // whether every field survives the round trip.
        String line = record.toCsv();
        System.out.println("CSV line:  " + line);
        TrackingRecord back = new TrackingRecord();
        back.parse(line);
        System.out.println("read back: " + back.toCsv());

        String server = System.getProperty("ralnevan.server");
        // Port 0 asks for a free loopback port. Closing the socket leaves nothing listening there,
        // so the first send's connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("ralnevan.server", "http://127.0.0.1:" + closed.getLocalPort());
        TrackingConfig.add(record);
        System.out.println("> send to a server that cannot be reached");
        finish(TrackingConfig.send());
        System.out.println("kept: " + TrackingConfig.getPending().size() + " (retries column: "
                + TrackingConfig.getPending().get(0).toCsv().split(",")[22] + ")");

        System.setProperty("ralnevan.server", server);
        System.out.println("> send to " + server + "/tracking");
        finish(TrackingConfig.send());
        System.out.println("kept: " + TrackingConfig.getPending().size());
        try (InputStream in = new URL(server + "/tracking").openStream()) {
            System.out.println("the endpoint received:\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits for the post, then lets its result reach TrackingConfig on the main looper. */
    private static void finish(HttpPostTask task) throws Exception {
        // get() waits for the background post. Its result only reaches TrackingConfig when the
        // main looper is idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
