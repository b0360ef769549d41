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

  private void setRetries(int paramInt) {
    this.retries = paramInt;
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

  private void setOs(String paramString) {
    this.os = paramString;
  }

  private TrackingCategory getCategory() {
    return this.category;
  }

  private void setExtra(String paramString) {
    this.extra = paramString;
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

  public final void incrementRetries() {
    this.retries += 1;
  }

  public final void setPrice(double paramDouble) {
    this.price = paramDouble;
  }

  public final void setStatus(int paramInt) {
    this.status = paramInt;
  }

  public final void setName(String paramString) {
    this.name = paramString;
  }

  public final void setCategory(TrackingCategory paramTrackingCategory) {
    this.category = paramTrackingCategory;
  }

  /**
   * Builds 31 comma-separated columns. parse depends on these positions: 0 status, 1 category, 2
   * name, 3 lang, 6 extra, 11 appId, 12 deviceId, 13 code, 14 title, 15 sessionId, 16 token, 17
   * price, 18 count, 19 label, 29 sendTime, 30 receiveTime. Encoded columns cannot hold a raw
   * comma, but lang, extra, region and label are written as-is, so a comma in them shifts every
   * later column.
   */
  public final String toCsv() {
    StringBuffer localStringBuffer = new StringBuffer();
    // local time zone offset, e.g. +0900
    String str1 = new SimpleDateFormat("Z").format(new Date());
    try {
      String str2 = "";
      // A null category throws here. The exception is caught and the partly filled buffer is
      // returned.
      localStringBuffer.append(StringUtils.asString(Integer.valueOf(this.status))).append(",")
        .append(StringUtils.orDefault(this.category.getValue(), str2)).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.name, str2), "UTF-8")).append(",")
        .append(StringUtils.orDefault(this.lang, str2)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingPlatform, str2)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingVersion, str2)).append(",")
        .append(StringUtils.orDefault(this.extra, TrackingConfig.defaultExtra)).append(",")
        .append(StringUtils.orDefault(this.region, str2)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingSdk, str2)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingMode, str2)).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingFlag, str2)).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.appId, str2), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.deviceId, str2), "UTF-8")).append(",")
        .append(StringUtils.asString(Integer.valueOf(this.code))).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.title, str2), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.sessionId, str2), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.token, str2), "UTF-8")).append(",");

      Double localDouble = Double.valueOf(this.price);
      localStringBuffer.append(localDouble != null ? localDouble.toString() : "").append(",")
        .append(StringUtils.asString(Integer.valueOf(this.count))).append(",")
        .append(StringUtils.orDefault(this.label, str2)).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(TrackingConfig.trackingType, str2), "UTF-8")).append(",")
        .append(StringUtils.orDefault(TrackingConfig.trackingSuffix, str2)).append(",")
        .append(StringUtils.asString(Integer.valueOf(this.retries))).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(Build.MODEL, str2), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(Build.VERSION.RELEASE, str2), "UTF-8")).append(",")
        .append(StringUtils.orDefault(str1, str2)).append(",")
        .append(str2).append(",")
        .append(str2).append(",")
        .append(2).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.sendTime, str2), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.receiveTime, str2), "UTF-8"));
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return localStringBuffer.toString();
  }

  public final void setCode(int paramInt) {
    this.code = paramInt;
  }

  public final void setAppId(String paramString) {
    this.appId = paramString;
  }

  public final void setCount(int paramInt) {
    this.count = paramInt;
  }

  public final void setDeviceId(String paramString) {
    this.deviceId = paramString;
  }

  public final void setTitle(String paramString) {
    this.title = paramString;
  }

  public final void setSessionId(String paramString) {
    this.sessionId = paramString;
  }

  public final void setToken(String paramString) {
    this.token = paramString;
  }

  public final void setLabel(String paramString) {
    this.label = paramString;
  }

  public final void setRegion(String paramString) {
    this.region = paramString;
  }

  public final void setLang(String paramString) {
    this.lang = paramString;
  }

  public final void setSendTime(String paramString) {
    this.sendTime = paramString;
  }

  public final void setReceiveTime(String paramString) {
    this.receiveTime = paramString;
  }

  /**
   * Empty columns are kept, so an empty receiveTime reads as "". On a failure, fields set before
   * the failing index keep their new values, and later ones keep their old ones.
   */
  public final void parse(String paramString)
  {
    try {
      String[] arrayOfString = paramString.split(",", -1);
      this.status = Integer.valueOf(arrayOfString[0]).intValue();
      this.category = TrackingCategory.fromValue(arrayOfString[1]);
      this.name = URLDecoder.decode(arrayOfString[2], "UTF-8");
      this.lang = arrayOfString[3];
      // An empty extra is stored as null so toCsv falls back to TrackingConfig.defaultExtra.
      this.extra = (StringUtils.isEmpty(arrayOfString[6]) ? null : arrayOfString[6]);
      this.appId = URLDecoder.decode(arrayOfString[11], "UTF-8");
      this.deviceId = URLDecoder.decode(arrayOfString[12], "UTF-8");
      this.code = Integer.valueOf(arrayOfString[13]).intValue();
      this.title = URLDecoder.decode(arrayOfString[14], "UTF-8");
      this.sessionId = URLDecoder.decode(arrayOfString[15], "UTF-8");
      this.token = URLDecoder.decode(arrayOfString[16], "UTF-8");
      this.price = Double.valueOf(arrayOfString[17]).doubleValue();
      this.count = Integer.valueOf(arrayOfString[18]).intValue();
      this.label = arrayOfString[19];
      this.sendTime = URLDecoder.decode(arrayOfString[29], "UTF-8");
      this.receiveTime = URLDecoder.decode(arrayOfString[30], "UTF-8");
    } catch (Exception localException) {
      localException.printStackTrace(); }
  }
}
