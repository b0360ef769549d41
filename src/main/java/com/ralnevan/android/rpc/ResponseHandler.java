package com.ralnevan.android.rpc;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;

import org.json.JSONObject;

/**
 * JsonResponseHandler whose API errors arrive as onError(Error, JSONObject).
 */
public abstract class ResponseHandler extends JsonResponseHandler
{
  /**
   * userData is handed to JsonResponseHandler unchanged.
   */
  public ResponseHandler(Object userData)
  {
    super(userData);
  }

  /**
   * Called for a server or JSON-RPC error.
   */
  public abstract void onError(Error error, JSONObject errorResponse);

  /**
   * Final, so subclasses see API errors only through onError.
   */
  @Override
  public final void onApiError(Error error, JSONObject errorResponse)
  {
    onError(error, errorResponse);
  }
}
