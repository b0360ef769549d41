package jp.co.ad.tracking;

import java.net.URLEncoder;

/**
 * Campaign fields serialized as one comma-joined line, with a trailing comma.
 */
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
    String str = "";
    // Without a prefix nothing is serialized and the result is the empty string.
    if (StringUtils.isEmpty(this.prefix)) return str;

    StringBuffer localStringBuffer = new StringBuffer();
    try {
      localStringBuffer.append(this.prefix).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.campaign, str), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.source, str), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.medium, str), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.term, str), "UTF-8")).append(",")
        .append(URLEncoder.encode(StringUtils.orDefault(this.content, str), "UTF-8")).append(",")
        .append(TrackingConfig.trackingPlatform).append(",")
        .append(TrackingConfig.trackingSdk).append(",");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return localStringBuffer.toString();
  }

  public final void setPrefix(String paramString) {
    this.prefix = paramString;
  }

  public final void setCampaign(String paramString) {
    this.campaign = paramString;
  }

  /**
   * The sent flag only changes through markSent and is never reset here.
   */
  public final boolean isSent() {
    return this.sent;
  }

  public final void markSent() {
    this.sent = true;
  }

  public final void setSource(String paramString) {
    this.source = paramString;
  }

  public final void setMedium(String paramString) {
    this.medium = paramString;
  }

  public final void setTerm(String paramString) {
    this.term = paramString;
  }

  public final void setContent(String paramString) {
    this.content = paramString;
  }
}
