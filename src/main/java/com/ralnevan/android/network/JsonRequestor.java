package com.ralnevan.android.network;

import com.ralnevan.android.http.OAuthHttpClient;

import org.json.JSONObject;

/**
 * Sends JSON-RPC calls through an OAuthHttpClient.
 */
public final class JsonRequestor
{
  /**
   * Fixed at construction; every call made through this requestor uses the same client.
   */
  private final OAuthHttpClient client;

  public JsonRequestor(OAuthHttpClient client)
  {
    this.client = client;
  }

  /**
   * Calls a JSON-RPC method; the result or error goes to the handler.
   */
  public void send(String method, JSONObject params, RalnevanJsonHttpResponseHandler handler)
  {
    this.client.callJsonRpc(method, params, handler);
  }
}
