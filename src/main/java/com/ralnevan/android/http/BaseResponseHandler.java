package com.ralnevan.android.http;

import com.ralnevan.android.Error;

import org.json.JSONObject;

/**
 * JsonResponseHandler whose API errors arrive as onFailure(Error, JSONObject).
 */
public abstract class BaseResponseHandler extends JsonResponseHandler
{
  public BaseResponseHandler(Object userData)
  {
    super(userData);
  }

  /**
   * Called for a server or JSON-RPC error.
   */
  public abstract void onFailure(Error error, JSONObject content);

  /**
   * Final, so subclasses see API errors only through onFailure.
   */
  @Override
  public final void onApiError(Error error, JSONObject errorResponse)
  {
    onFailure(error, errorResponse);
  }
}
