package com.ralnevan.android.http.url;

/**
 * Builds the JSON-RPC endpoint URL.
 */
public final class UrlBuilder
{
  /**
   * Returns apiUrl unchanged, or with the query flag "autocommit=true" appended when autocommit
   * is set.
   */
  public static String build(String apiUrl, boolean autocommit)
  {
    if (!autocommit)
    {
      return apiUrl;
    }
    // Appends with "?", so apiUrl must not carry a query already. For example, "/rpc" becomes
    // "/rpc?autocommit=true".
    return apiUrl + "?autocommit=true";
  }
}
