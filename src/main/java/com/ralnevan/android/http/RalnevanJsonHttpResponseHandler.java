package com.ralnevan.android.http;

import com.ralnevan.android.Error;

import org.json.JSONObject;

/**
 * JsonResponseHandler whose API errors arrive as onError(Error, JSONObject).
 */
public abstract class RalnevanJsonHttpResponseHandler extends JsonResponseHandler
{
  public RalnevanJsonHttpResponseHandler(Object userData)
  {
    super(userData);
  }

  /**
   * Called for a server or JSON-RPC error.
   */
  public abstract void onError(Error error, JSONObject content);

  /**
   * Final, so subclasses see API errors only through onError.
   */
  @Override
  public final void onApiError(Error error, JSONObject errorResponse)
  {
    onError(error, errorResponse);
  }
}
