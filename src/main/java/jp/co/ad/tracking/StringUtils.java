package jp.co.ad.tracking;

final class StringUtils
{
  static boolean isEmpty(String text)
  {
    // null and "" count as empty. A string of spaces does not.
    return (text == null) || (text.length() == 0);
  }

  /**
   * The value, or the default when the value is null or empty.
   */
  static String orDefault(String value, String defaultValue)
  {
    return isEmpty(value) ? defaultValue : value;
  }

  /**
   * The object as text, or the empty string for null.
   */
  static String asString(Object value)
  {
    // Any other object, including an empty string, goes through String.valueOf.
    return (value == null) ? "" : String.valueOf(value);
  }
}
