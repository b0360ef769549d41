package com.ralnevan.android.network;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;

import org.json.JSONObject;

/**
 * JsonResponseHandler whose results arrive as onResponse(JSONObject) and whose API errors arrive as
 * onError(Error, JSONObject).
 */
public abstract class RalnevanJsonHttpResponseHandler extends JsonResponseHandler
{
  /**
   * userData is handed to JsonResponseHandler unchanged.
   */
  public RalnevanJsonHttpResponseHandler(Object userData)
  {
    super(userData);
  }

  /**
   * Called with the result object of a successful call.
   */
  public abstract void onResponse(JSONObject response);

  /**
   * Called for a server or JSON-RPC error.
   */
  public abstract void onError(Error error, JSONObject json);

  /**
   * Final, so subclasses get results only through onResponse and API errors only through onError,
   * and cannot route around them.
   */
  @Override
  public final void onSuccess(JSONObject response)
  {
    onResponse(response);
  }

  @Override
  public final void onApiError(Error error, JSONObject errorResponse)
  {
    onError(error, errorResponse);
  }
}
