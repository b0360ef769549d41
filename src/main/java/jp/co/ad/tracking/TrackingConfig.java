package jp.co.ad.tracking;

import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The library's values that each record carries, and the queue of records to send. The endpoint is
 * "/tracking" on the server the system property "ralnevan.server" names. A batch whose send fails
 * goes back to the head of the queue for the next send.
 */
public final class TrackingConfig
{
  private static final String TAG = "TrackingConfig";
  private static final String SERVER_PROPERTY = "ralnevan.server";

  static String trackingPlatform = "Android";
  static String trackingVersion = "2.10.1";
  static String defaultExtra = "";
  static String trackingSdk = "native";
  static String trackingMode = "release";
  static String trackingFlag = "0";
  static String trackingType = "app";
  static String trackingSuffix = "";

  private static final List<TrackingRecord> pending = new ArrayList<TrackingRecord>();

  public static void add(TrackingRecord record)
  {
    pending.add(record);
  }

  /**
   * The records waiting for the next send.
   */
  public static List<TrackingRecord> getPending()
  {
    // A copy, so a caller changing the list leaves the queue as it is.
    return new ArrayList<TrackingRecord>(pending);
  }

  /**
   * Posts every waiting record, one "record" form field (its CSV line) each, in one batch.
   * Returns the task, or null when nothing is waiting or the server is not set.
   */
  public static HttpPostTask send()
  {
    // The property is read on every send, so setting it later takes effect on the next call.
    String server = System.getProperty(SERVER_PROPERTY);
    if ((server == null) || pending.isEmpty()) return null;

    // The batch is snapshotted and the queue cleared first. Records added while it is in flight
    // wait for the next send, and a failed batch can go back ahead of them.
    List<TrackingRecord> records = new ArrayList<TrackingRecord>(pending);
    pending.clear();
    List<BasicNameValuePair> formFields = new ArrayList<BasicNameValuePair>();
    for (TrackingRecord record : records) {
      // Every record's field is named "record", so the server receives one repeated field, in
      // queue order.
      formFields.add(new BasicNameValuePair("record", record.toCsv()));
    }
    HttpPostTask task = new HttpPostTask(records, formFields);
    // HttpPostTask casts its parameters to String[], so they must be passed as one.
    task.execute(new String[] { server + "/tracking" });
    return task;
  }

  static void onSendSucceeded()
  {
    DebugLog.info(TAG, "Tracking batch sent");
  }

  /**
   * Counts a retry on each entry and keeps the entries, ahead of newer ones, for the next send.
   */
  static void onSendFailed(List entries)
  {
    // Every entry must be a TrackingRecord. A wrong one throws here, before anything is re-queued,
    // although earlier entries have already counted a retry.
    for (Object entry : entries) {
      ((TrackingRecord)entry).incrementRetries();
    }
    // Inserting at index 0 keeps the batch in its own order and ahead of records queued since it
    // left.
    pending.addAll(0, entries);
    DebugLog.warn(TAG, "Tracking batch not sent; " + entries.size() + " entries kept for the next send");
  }
}
