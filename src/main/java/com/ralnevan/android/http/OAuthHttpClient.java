/*
 * Adds OAuth authentication to the base client. Each sendRequest builds a fresh signer from the
 * stored credentials. It then either adds an Authorization header (an OAuth 1 signature or a
 * bearer token) plus Accept-Language, or asks the signer to sign the request, and hands the
 * request to the base class. addExtraHeaders adds session and store-visit headers when those
 * fields are set. callJsonRpc wraps a method call in a JSON-RPC 2.0 POST body and adapts the reply
 * to the caller's JsonResponseHandler, with parseJsonRpcError mapping JSON-RPC error codes to
 * HTTP-like codes.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.http.exception.ParameterException;
import com.ralnevan.android.http.request.JsonBody;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.OAuthCredentials;
import com.ralnevan.android.utils.OAuthHeaderBuilder;
import com.ralnevan.android.utils.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthHttpClient extends BaseHttpClient
{

  // Constants
  // ////////////////////////////////////////////////////////////////////////////
  private static final String TAG = "RalnevanHttpClient";

  // Class Variables
  // ////////////////////////////////////////////////////////////////////////////
  private OAuthHeaderBuilder signer;
  /**
   * Kept so every request can build a new signer from the same keys.
   */
  private OAuthCredentials credentials;
  private String sessionId;
  /**
   * Starts true, selecting the Authorization header path in sendRequest.
   */
  private boolean useAuthHeader = true;
  private String storeVisitId;
  /**
   * Only 2 selects the bearer header; any other value is treated as 1 and reset to it in
   * sendRequest.
   */
  private int oauthVersion;
  private String accessToken;

  // Constructors
  // ////////////////////////////////////////////////////////////////////////////
  public OAuthHttpClient(OAuthCredentials credentials, String game_id, String version_code, String libVersion) throws ParameterException
  {
    // Because the later terms demand a non-null, non-empty consumer key, the grouped OR always
    // holds when they do; in effect the check needs non-null credentials with a non-empty consumer
    // key and secret, and the token and token secret may be absent.
    boolean keysOK = ((credentials != null)
      && ((credentials.getConsumerKey() != null)
      || (credentials.getConsumerSecret() != null)
      || ((credentials.getTokenCopy() != null) && (credentials.getTokenCopy().length() != 0))
      || ((credentials.getTokenSecretCopy() != null) && (credentials.getTokenSecretCopy().length() != 0)))
      && (credentials.getConsumerKey() != null) && (credentials.getConsumerKey().length() != 0)
      && (credentials.getConsumerSecret() != null) && (credentials.getConsumerSecret().length() != 0));
    if (keysOK)
    {
      this.credentials = credentials;
      this.signer = new OAuthHeaderBuilder(credentials);
      this.sessionId = null;

      String useragent;
      // Native builds send "game_id/version_code Ralnevan/libVersion platform/platformVersion", e.g.
      // game_id "g1" and version_code "7" give "g1/7 Ralnevan/…". Other builds send a fixed unity
      // agent.
      if (SdkUtils.isNativeSdk())
      {
        useragent = game_id + "/" + version_code + " " + "Ralnevan" + "/" + libVersion + " " + SdkUtils.getPlatformName() + "/" + SdkUtils.getPlatformVersion();
      } else
      {
        useragent = "unitysdk-" + "android" + "/1.4.6.5";
      }
      this.setUserAgent(useragent);
      oauthVersion = 1;
      this.storeVisitId = null;
    } else
    {
      throw new ParameterException();
    }
  }

  // Overridden Methods
  // ////////////////////////////////////////////////////////////////////////////

  /******************************************************************************
   * addExtraHeaders
   ******************************************************************************
   * 'override' BaseHttpClient addExtraHeaders to add Ralnevan specific headers
   * @param request - the HttpUriRequest in queue
   *****************************************************************************/
  @Override
  final void addExtraHeaders(HttpUriRequest request)
  {
    // Base headers go first; the two Ralnevan headers are added only when their ids are non-null.
    super.addExtraHeaders(request);

    if (this.sessionId != null)
    {
      request.addHeader("X-Stat-Session", this.sessionId);
    }

    if (this.storeVisitId != null)
    {
      DebugLog.debug(TAG, "Sending X-Bank-StoreVisitId: "
        + this.storeVisitId);
      request.addHeader("X-Bank-StoreVisitId", this.storeVisitId);
    }
  }

  /**
   * Prepare the signer to provide authentication header for the Oauth http request 
   * 
   * the param request is typeof RequestParams, which encapsulates:
   * path, method, HttpEntity (parameters in POST method) and extra headers.
   */
  @Override
  public final void sendRequest(RequestParams request, ResponseHandler responseHandler)
  {
    // Reset the signer
    this.signer = new OAuthHeaderBuilder(credentials);

    // Insert oauth header
    if (this.useAuthHeader)
    {
      String authHeader;
      if (oauthVersion == 2)
      { 
        // Bearer mode uses accessToken directly and does not consult the signer or the request
        // parameters.
        authHeader = "bearer: " + accessToken;
      } else {
        if (oauthVersion != 1) // using Oauth v1 as default
        {
          DebugLog.error(TAG, "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
          // Resetting the field means this error is logged once per client, not on every request.
          oauthVersion = 1;
        }
        authHeader = buildOAuthHeader(request);
      }
      request.addHeader("Authorization", authHeader);
      DebugLog.debug(TAG, "Authorization Header added");

      // Only the language code is sent, e.g. "fr" for a French locale, and the header is added
      // only on the Authorization path.
      String locale = Locale.getDefault().getLanguage();
      DebugLog.debug(TAG, "RalnevanHttpClient - Using locale: " + locale);
      if (locale.length() == 0)
      {
        // add default locale
        locale = "en";
        DebugLog.error(TAG, "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
      }
      request.addHeader("Accept-Language", locale);
    } else
    {
      // Sign the header
      this.signer.signRequest(this.getBaseUrl() + request.getPath(), request);
    }

    // The headers were added to the RequestParams itself, so they travel with it into the base
    // class.
    super.sendRequest(request, responseHandler);
  }

  // Others
  // ////////////////////////////////////////////////////////////////////////////

  private String buildOAuthHeader(RequestParams request)
  {
    // An unset method reads as GET, the same fallback RequestParams.buildRequest uses.
    String method = request.getMethod();
    ArrayList<Pair<String, String>> bodyParams = new ArrayList<Pair<String, String>>();
    // The signed URI omits the query string; query parameters reach the signer through bodyParams
    // instead.
    String uri = this.getBaseUrl() + request.getPath();

    // Copying into a new list keeps the xoauth and form pairs out of the request's own parameters,
    // so they are signed but never appended to the URL.
    bodyParams.addAll(request.getParams());

    // Add ralnevan specific xoauth request params
    if (!SdkUtils.isNativeSdk())
    {
      try
      {
        bodyParams.add(new Pair<String, String>("xoauth_requestor_id",
          UserManager.getInstance().getUserId()));
        // Encoding with UTF-8 cannot fail because every Java platform must support that charset,
        // so the empty catch below is never reached.
        bodyParams.add(new Pair<String, String>("xoauth_mobile_carrier",
          URLEncoder.encode(SdkUtils.getCarrierSdk().getCarrierName(), "UTF-8")));
      } catch (UnsupportedEncodingException e)
      {
        // Should never happen
      }
    }

    // Add the POST params if UrlEncodedEntity
    if ((request.getEntity() != null) && (request.getEntity() instanceof UrlEncodedFormEntity))
    {
      UrlEncodedFormEntity entity = (UrlEncodedFormEntity) request.getEntity();
      try
      {
        // Form fields are parsed back out of the entity so they join the signature; a field with a
        // null value is signed as an empty string.
        for (NameValuePair entryset : URLEncodedUtils.parse(entity))
        {
          String value = (entryset.getValue() == null) ? "" : entryset.getValue();
          bodyParams.add(new Pair<String, String>(entryset.getName(), value));
        }
      } catch (IOException e)
      {
        throw new RuntimeException("Unable to read request body", e);
      }
    }
    return this.signer.buildAuthorizationHeader(method, uri, bodyParams, request.getEntity());
  }

  /**
   * Call a JSON RPC method
   * 
   * @param method - Name of the method
   * @param params - JSONObject of parameters
   * @param callback - callback
   */
  public final void callJsonRpc(String method, JSONObject params, final JsonResponseHandler callback)
  {
    JSONObject body = new JSONObject();
    try
    {
      body.put("jsonrpc", "2.0");
      body.put("method", method);
      // The id is the current time in whole seconds as a string, e.g. 12345678 ms gives "12345",
      // so two calls within one second share an id.
      body.put("id", Long.toString((new Date().getTime() / 1000L)));
      body.put("params", params);

      // The path stays empty, so the request targets the bare base URL it is built against.
      RequestParams request = new RequestParams();
      request.setEntity(new JsonBody(body.toString()));
      request.setMethod("POST");

      DebugLog.verbose(TAG, "requestBody - " + body.toString());

      // The adapter's onSuccess(JSONObject) runs only when JsonResponseHandler finds no error
      // marker; a JSON-RPC error object makes hasError's getBoolean throw, so such replies still
      // arrive here and go to parseJsonRpcError.
      this.sendRequest(request, new JsonResponseHandler()
      {
        @Override
        public final void onSuccess(JSONObject response)
        {
          if (response.has("result"))
          {
            if (response.isNull("result"))
            {
              callback.onSuccess((JSONObject) null);
            } else
            {
              // A non-object result such as a number or array makes optJSONObject return null, and
              // the whole response is passed on instead, e.g. for {"result": 5}.
              JSONObject obj = response.optJSONObject("result");
              if (obj != null)
              {
                callback.onSuccess(obj);
              } else
              {
                callback.onSuccess(response);
              }
            }
          } else if (response.has("error"))
          {
            DebugLog.debug("RalnevanJsonHttpResponseHandler",
              "The request returns some error:" + response.optString("error"));
            parseJsonRpcError(response, callback);
          } else
          {
            callback.onApiError(new Error(0, "no result"), null);
          }

        }

        @Override
        public final void onApiError(Error error, JSONObject response)
        {
          callback.onApiError(error, response);
        }

        // Only finish is forwarded; the adapter does not override onStart, so the caller's onStart
        // is never called through it.
        @Override
        public final void onFinish()
        {
          super.onFinish();
          callback.onFinish();
        }
      });
    } catch (JSONException e)
    {
      // JSON building or body encoding failures are reported straight to the callback without
      // sending anything, and with no start or finish callback.
      callback.onApiError(new Error(ErrorCode.BAD_REQUEST, e), null);
    } catch (UnsupportedEncodingException e)
    {
      callback.onApiError(new Error(ErrorCode.BAD_REQUEST, e), null);
    }
  }

  /**
   * Parse JSONRPC error message and fire the error event of {@code JsonResponseHandler}
   * 
   * @param response - the error response from the server
   * @param callback - callback
   */
  private static void parseJsonRpcError(JSONObject response, JsonResponseHandler callback)
  {
    // Starts at 0, so a missing or non-object "error" yields Error(0, null).
    int error_code = 0;
    String error_message = null;
    if (response == null)
    {
      // A null response is only logged; no callback fires for it.
      DebugLog.debug("RalnevanJsonHttpResponseHandler", "response is null");
    } else
    {
      JSONObject error = response.optJSONObject("error");
      if (error != null)
      {
        error_code = error.optInt("code");
        error_message = error.optString("message");

        // Non-positive codes are mapped: -32603 becomes 500, any other negative such as -32601
        // becomes 400, and 0 or a missing code becomes 200; positive codes pass through unchanged.
        if (error_code <= 0)
        {
          if (error_code < 0)
          {
            if (error_code == -32603)
            {
              error_code = 500;
            } else
            {
              error_code = 400;
            }
          } else
          {
            error_code = 200;
          }
        }
      }

      // no matter what, pass it up to error callback
      callback.onApiError(new Error(error_code, error_message), null);
    }
  }
}
