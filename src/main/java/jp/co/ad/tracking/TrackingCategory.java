package jp.co.ad.tracking;

/**
 * What a TrackingRecord tells of; the value is written as the record's second CSV column.
 */
public enum TrackingCategory
{
  INSTALL("install"),
  EVENT("event"),
  PURCHASE("purchase");

  private final String value;

  private TrackingCategory(String value)
  {
    this.value = value;
  }

  public final String getValue()
  {
    return this.value;
  }

  /**
   * The category written as this value, or null for an unknown one.
   */
  public static TrackingCategory fromValue(String value)
  {
    for (TrackingCategory category : values()) {
      // The match is exact and case-sensitive, so "Install" gives null. A null argument matches no
      // category and also gives null.
      if (category.value.equals(value))
        return category;
    }
    return null;
  }
}
