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

  public static void add(TrackingRecord paramTrackingRecord)
  {
    pending.add(paramTrackingRecord);
  }

  /**
   * The records waiting for the next send.
   */
  public static List<TrackingRecord> getPending()
  {
    return new ArrayList<TrackingRecord>(pending);
  }

  /**
   * Posts every waiting record, one "record" form field (its CSV line) each, in one batch.
   * Returns the task, or null when nothing is waiting or the server is not set.
   */
  public static HttpPostTask send()
  {
    String str = System.getProperty(SERVER_PROPERTY);
    if ((str == null) || pending.isEmpty()) return null;

    List<TrackingRecord> localList = new ArrayList<TrackingRecord>(pending);
    pending.clear();
    List<BasicNameValuePair> localFormFields = new ArrayList<BasicNameValuePair>();
    for (TrackingRecord localTrackingRecord : localList) {
      localFormFields.add(new BasicNameValuePair("record", localTrackingRecord.toCsv()));
    }
    HttpPostTask localHttpPostTask = new HttpPostTask(localList, localFormFields);
    // HttpPostTask casts its parameters to String[], so they must be passed as one.
    localHttpPostTask.execute(new String[] { str + "/tracking" });
    return localHttpPostTask;
  }

  static void onSendSucceeded()
  {
    DebugLog.info(TAG, "Tracking batch sent");
  }

  /**
   * Counts a retry on each entry and keeps the entries, ahead of newer ones, for the next send.
   */
  static void onSendFailed(List paramList)
  {
    for (Object localObject : paramList) {
      ((TrackingRecord)localObject).incrementRetries();
    }
    pending.addAll(0, paramList);
    DebugLog.warn(TAG, "Tracking batch not sent; " + paramList.size() + " entries kept for the next send");
  }
}
