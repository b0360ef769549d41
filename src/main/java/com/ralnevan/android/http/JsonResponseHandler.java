/*
 * Parses a response body as JSON and routes it to callbacks. A JSON object without an error marker
 * reaches onSuccess(JSONObject). Error objects and unexpected arrays or scalar values reach
 * onApiError. A body that does not parse falls back to onFailure, which also ends in onApiError.
 * Subclasses implement onApiError and override onSuccess(JSONObject); the default object handler
 * reports INVALID_DATA. ResponseHandler's message dispatch delivers onSuccess(String) and
 * onFailure(Throwable, String), so every outcome funnels into onApiError unless a subclass handles
 * the object.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.request.RequestTag;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the body as JSON and routes it. Objects go to onSuccess(JSONObject); error objects,
 * arrays, other values and parse failures go to onApiError or onFailure.
 */
public abstract class JsonResponseHandler extends ResponseHandler
{
  private Object userData;

  public JsonResponseHandler(Object userData)
  {
    super();
    this.userData = userData;
  }

  public JsonResponseHandler()
  {
    super();
  }

  @Override
  public final void onSuccess(String body)
  {
    DebugLog.debug("RalnevanJsonHttpResponseHandler", "onSuccess");
    try
    {
      Object result = parseJson(body);
      if (result instanceof JSONObject)
      {
        JSONObject response = (JSONObject) result;
        // Error shapes: {"error", "error_msg"} (a boolean true error gives code 0), or {"Error":
        // {"Code", "Message"}} with Code as a numeric string. Otherwise ("success": false) the code
        // is 0 and the whole JSON is the message.
        if (hasError(response))
        {
          // Checked before "Error", so {"success": false, "error": 5, "error_msg": "x"} yields
          // Error(5, "x"); a missing "error_msg" throws JSONException and is routed to onFailure
          // below.
          if (response.has("error"))
          {
            int statusCode = response.optInt("error");
            String errorMessage = response.getString("error_msg");
            onApiError(new Error(statusCode, errorMessage), response);
          } else if (response.has("Error"))
          {
            JSONObject errorDetails = response.getJSONObject("Error");
            int errorCode = Integer.parseInt(errorDetails.getString("Code"));
            String errorMessage = errorDetails.getString("Message");
            onApiError(new Error(errorCode, errorMessage), response);
          } else
          {
            onApiError(new Error(0, response.toString()), response);
          }
        } else
        {
          onSuccess((JSONObject) result);
        }
      } else if (result instanceof JSONArray)
      {
        JSONArray array = (JSONArray) result;
        DebugLog.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try
        {
          // The array is wrapped under an "array" key because onApiError takes a JSONObject.
          onApiError(new Error(ErrorCode.INVALID_DATA,
            new RuntimeException("Unexpectedly received an object response")),
            new JSONObject().put("array", array));
        } catch (JSONException e)
        {
          onApiError(new Error(ErrorCode.INVALID_DATA,
            new RuntimeException("Unexpectedly received an object response")),
            new JSONObject());
        }
      } else
      {
        onApiError(new Error(ErrorCode.INVALID_DATA,
          new RuntimeException("Unexpectedly received a value response")), new JSONObject());
      }
    } catch (JSONException e)
    {
      DebugLog.error("RalnevanJsonHttpResponseHandler",
        "fail to parse the response to JSON Object from the server response: " + body);
      // The body passed here is non-null, so onFailure reports SERVER_ERROR rather than
      // NETWORK_UNAVAILABLE.
      onFailure(e, body);
    }
  }

  /**
   * Default for successful objects; unless a subclass overrides it, a valid object is still
   * reported as INVALID_DATA.
   */
  public void onSuccess(JSONObject object)
  {
    DebugLog.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
    onApiError(new Error(ErrorCode.INVALID_DATA,
      new RuntimeException("Unexpectedly received an object response")), object);
  }

  public abstract void onApiError(Error e, JSONObject errorResponse);

  @Override
  public void onFailure(Throwable e, String responseBody)
  {
    DebugLog.error("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: "
      + responseBody, e);
    // ResponseHandler passes a body for HTTP statuses of 300 and above, and null when the request
    // or the body read failed, which is why null maps to NETWORK_UNAVAILABLE.
    if (responseBody != null)
    {
      try
      {
        final Object result = parseJson(responseBody);
        if (result instanceof JSONObject)
        {
          final JSONObject response = (JSONObject) result;
          onApiError(new Error(ErrorCode.SERVER_ERROR), response);
        } else
        {
          onApiError(new Error(ErrorCode.SERVER_ERROR), new JSONObject());
        }
      } catch (JSONException t)
      {
        DebugLog.error("RalnevanJsonHttpResponseHandler",
          "fail to parse the response to JSON Object from the server response: " + responseBody);
        onApiError(new Error(ErrorCode.SERVER_ERROR, t), new JSONObject());
      }
    } else
    {
      onApiError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e), new JSONObject());
    }
  }

  @Override
  public void onFinish()
  {
    if (userData instanceof RequestTag)
    {
    }
  }

  /**
   * "success" takes priority, and only false there is an error. Otherwise a boolean "error"
   * decides, and a numeric one (an error code) is an error; any other value counts as no error.
   * Any "Error" key is an error.
   */
  private static boolean hasError(JSONObject json)
  {

    boolean hasError = false;
    try
    {
      if (json.has("success"))
      {
        // A "success" value that is not a boolean makes getBoolean throw, and the catch below
        // leaves hasError false.
        if (!json.getBoolean("success"))
        {
          hasError = true;
        }
      } else if (json.has("error"))
      {
        // A value that is neither boolean nor numeric, such as the object in {"error": {"code":
        // 1}}, makes getBoolean throw; the exception is swallowed and the response counts as
        // having no error.
        hasError = (json.get("error") instanceof Number) || json.getBoolean("error");
      } else if (json.has("Error"))
      {
        hasError = true;
      }
    } catch (JSONException e)
    {

    }
    return hasError;
  }

  private static Object parseJson(String json) throws JSONException
  {
    // Reads only the first JSON value, returning a JSONObject, JSONArray, string, number, boolean
    // or JSONObject.NULL; empty input throws JSONException.
    return new JSONTokener(json).nextValue();
  }
}
