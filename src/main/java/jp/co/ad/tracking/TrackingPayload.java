/*
 * Holds campaign attribution fields and a sent flag, and joins them into one comma-separated line.
 * serialize returns an empty string until a non-empty prefix is set. Otherwise it writes the
 * prefix, the five fields, then TrackingConfig's platform and sdk values, each followed by a
 * comma.
 */
package jp.co.ad.tracking;

import java.net.URLEncoder;

public final class TrackingPayload
{
  private String prefix;
  private String campaign = null;
  private String source = null;
  private String medium = null;
  private String term = null;
  private String content = null;
  private boolean sent = false;

  private static final String charset = "UTF-8";

  public final String serialize() {
    String empty = "";
    if (StringUtils.isEmpty(this.prefix)) return empty;

    StringBuffer line = new StringBuffer();
    try {
      // The five fields pass through URLEncoder, so a space becomes + and a comma becomes %2C,
      // while platform and sdk are written raw; for example, prefix P, campaign "a b", other
      // fields null, platform X and sdk Y give P,a+b,,,,,X,Y, with a trailing comma.
      line.append(this.prefix).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.campaign, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.source, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.medium, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.term, empty), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.content, empty), "UTF-8")).append(",")
        .append(TrackingConfig.trackingPlatform).append(",")
        .append(TrackingConfig.trackingSdk).append(",");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return line.toString();
  }

  public final void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public final void setCampaign(String campaign) {
    this.campaign = campaign;
  }

  public final boolean isSent() {
    return this.sent;
  }

  /**
   * One-way: nothing in this class clears the flag again.
   */
  public final void markSent() {
    this.sent = true;
  }

  public final void setSource(String source) {
    this.source = source;
  }

  public final void setMedium(String medium) {
    this.medium = medium;
  }

  public final void setTerm(String term) {
    this.term = term;
  }

  public final void setContent(String content) {
    this.content = content;
  }
}
