package com.ralnevan.android.http.storage;

/**
 * One payload read from a RequestStore, with the row id that deletes it.
 */
public final class StoredRequest
{
  private final long id;
  private final String payload;

  /**
   * Package-private, so only RequestStore creates these.
   */
  StoredRequest(long id, String payload)
  {
    this.id = id;
    this.payload = payload;
  }

  public long getId()
  {
    return this.id;
  }

  public String getPayload()
  {
    return this.payload;
  }
}
