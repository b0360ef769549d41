package jp.co.ad.tracking;

final class StringUtils
{
  static boolean isEmpty(String paramString)
  {
    return (paramString == null) || (paramString.length() == 0);
  }

  /**
   * The value, or the default when the value is null or empty.
   */
  static String orDefault(String paramString1, String paramString2)
  {
    return isEmpty(paramString1) ? paramString2 : paramString1;
  }

  /**
   * The object as text, or the empty string for null.
   */
  static String asString(Object paramObject)
  {
    return (paramObject == null) ? "" : String.valueOf(paramObject);
  }
}
