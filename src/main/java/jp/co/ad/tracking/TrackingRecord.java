/*
 * Holds one tracking event's fields and converts it to and from a 31-column comma-separated line.
 * toCsv mixes the record's own fields with TrackingConfig values, the device model, the OS release
 * and the local time zone offset. parse reads back only the record-owned columns, at the same
 * indices, and leaves region, os and retries untouched. Columns are URL-encoded on write and
 * decoded on read, so both methods must keep the same column order.
 */
package jp.co.ad.tracking;

import android.os.Build;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TrackingRecord
{
  private int status = 0;
  private TrackingCategory category = null;
  private String name = "";
  private String lang = null;
  private String region = null;
  private String os = null;
  private String appId = null;
  private String deviceId = null;
  private int code = 0;
  private String title = null;
  private String sessionId = null;
  private String token = null;
  private String label = null;
  private String extra = null;
  private int count = 0;
  private double price = 0.0D;
  private int retries = 0;
  private String sendTime = null;
  private String receiveTime = null;

  private static final String charset = "UTF-8";

  private int getStatus()
  {
    return this.status;
  }

  private String getName() {
    return this.name;
  }

  private void setRetries(int retries) {
    this.retries = retries;
  }

  private String getAppId() {
    return this.appId;
  }

  private String getDeviceId() {
    return this.deviceId;
  }

  private int getCode() {
    return this.code;
  }

  private String getTitle() {
    return this.title;
  }

  private String getSessionId() {
    return this.sessionId;
  }

  private String getToken() {
    return this.token;
  }

  private double getPrice() {
    return this.price;
  }

  private int getCount() {
    return this.count;
  }

  private String getLabel() {
    return this.label;
  }

  private void setOs(String os) {
    this.os = os;
  }

  private TrackingCategory getCategory() {
    return this.category;
  }

  private void setExtra(String extra) {
    this.extra = extra;
  }

  private String getRegion() {
    return this.region;
  }

  private String getLang() {
    return this.lang;
  }

  private String getOs() {
    return this.os;
  }

  private int getRetries() {
    return this.retries;
  }

  private String getExtra() {
    return this.extra;
  }

  private String getSendTime() {
    return this.sendTime;
  }

  private String getReceiveTime() {
    return this.receiveTime;
  }

  /**
   * retries is written to column 22, but parse never reads it, so a parsed record keeps its
   * current count.
   */
  public final void incrementRetries() {
    this.retries += 1;
  }

  public final void setPrice(double price) {
    this.price = price;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setCategory(TrackingCategory category) {
    this.category = category;
  }

  /**
   * Column map: 0 status, 1 category, 2 name, 3 lang, 4 platform, 5 version, 6 extra, 7 region, 8
   * sdk, 9 mode, 10 flag, 11 appId, 12 deviceId, 13 code, 14 title, 15 sessionId, 16 token, 17
   * price, 18 count, 19 label, 20 type, 21 suffix, 22 retries, 23 model, 24 OS release, 25 zone
   * offset, 26 and 27 empty, 28 the constant 2, 29 sendTime, 30 receiveTime, with no trailing
   * comma.
   */
  public final String toCsv() {
    StringBuffer line = new StringBuffer();
    // local time zone offset, e.g. +0900
    String timeZoneOffset = new SimpleDateFormat("Z").format(new Date());
    try {
      String empty = "";
      // category must be set: when it is null, getValue throws inside the try and the method
      // returns only the status column, for example "0,". lang, extra, region, label and the
      // TrackingConfig values other than type are written unencoded, so a comma in any of them
      // shifts every later column and parse then reads the wrong fields.
      line.append(StringUtils.asString(Integer.valueOf(this.status))).append(",")
        .append(StringUtils.orDefault(this.category.getValue(), empty)).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.name, empty), "UTF-8")).append(",")
        .append(StringUtils.orDefault(this.lang, empty)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingPlatform, empty)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingVersion, empty)).append(",")
        .append(StringUtils.orDefault(this.extra, TrackingConfig.defaultExtra)).append(",")
        .append(StringUtils.orDefault(this.region, empty)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingSdk, empty)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingMode, empty)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingFlag, empty)).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.appId, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.deviceId, empty), "UTF-8")).append(",")
        .append(StringUtils.asString(Integer.valueOf(this.code))).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.title, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.sessionId, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.token, empty), "UTF-8")).append(",");

      Double price = Double.valueOf(this.price);
      // Double.toString gives forms such as 0.0, 1.5 or 1.0E7, and Double.valueOf in parse reads
      // each of them back.
      line.append(price != null ? price.toString() : "").append(",")
        .append(StringUtils.asString(Integer.valueOf(this.count))).append(",")
        .append(StringUtils.orDefault(this.label, empty)).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(TrackingConfig.trackingType, empty), "UTF-8")).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingSuffix, empty)).append(",")
        .append(StringUtils.asString(Integer.valueOf(this.retries))).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(Build.MODEL, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(Build.VERSION.RELEASE, empty), "UTF-8")).append(",")
        .append(StringUtils.orDefault(timeZoneOffset, empty)).append(",")
        .append(empty).append(",")
        .append(empty).append(",")
        .append(2).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.sendTime, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.receiveTime, empty), "UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return line.toString();
  }

  public final void setCode(int code) {
    this.code = code;
  }

  public final void setAppId(String appId) {
    this.appId = appId;
  }

  public final void setCount(int count) {
    this.count = count;
  }

  public final void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public final void setToken(String token) {
    this.token = token;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void setRegion(String region) {
    this.region = region;
  }

  public final void setLang(String lang) {
    this.lang = lang;
  }

  public final void setSendTime(String sendTime) {
    this.sendTime = sendTime;
  }

  public final void setReceiveTime(String receiveTime) {
    this.receiveTime = receiveTime;
  }

  /**
   * Empty columns are kept, so an empty receiveTime reads as "". On a failure, fields set before
   * the failing index keep their new values, and later ones keep their old ones.
   */
  public final void parse(String line)
  {
    try {
      // Example: a 30-column line sets every field through label, then columns[29] throws, so
      // sendTime and receiveTime keep their old values; a null line throws at split and changes
      // nothing.
      String[] columns = line.split(",", -1);
      // A non-numeric status throws before any field is assigned.
      this.status = Integer.valueOf(columns[0]).intValue();
      this.category = TrackingCategory.fromValue(columns[1]);
      // URLDecoder turns + back into a space and %2C back into a comma, undoing toCsv's encoding.
      this.name = URLDecoder.decode(columns[2], "UTF-8");
      this.lang = columns[3];
      // An empty column becomes null, but toCsv writes TrackingConfig.defaultExtra for a null
      // extra, so a record with no extra parses back holding that default unless it is empty.
      this.extra = (StringUtils.isEmpty(columns[6]) ? null : columns[6]);
      this.appId = URLDecoder.decode(columns[11], "UTF-8");
      this.deviceId = URLDecoder.decode(columns[12], "UTF-8");
      this.code = Integer.valueOf(columns[13]).intValue();
      this.title = URLDecoder.decode(columns[14], "UTF-8");
      this.sessionId = URLDecoder.decode(columns[15], "UTF-8");
      this.token = URLDecoder.decode(columns[16], "UTF-8");
      this.price = Double.valueOf(columns[17]).doubleValue();
      this.count = Integer.valueOf(columns[18]).intValue();
      this.label = columns[19];
      this.sendTime = URLDecoder.decode(columns[29], "UTF-8");
      this.receiveTime = URLDecoder.decode(columns[30], "UTF-8");
    } catch (Exception e) {
      e.printStackTrace(); }
  }
}
