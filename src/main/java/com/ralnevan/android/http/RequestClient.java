package com.ralnevan.android.http;

import org.json.JSONObject;

/**
 * Sends JSON-RPC calls through an OAuthHttpClient.
 */
public final class RequestClient
{
  private final OAuthHttpClient client;

  public RequestClient(OAuthHttpClient client)
  {
    this.client = client;
  }

  /**
   * Calls a JSON-RPC method; the result or error goes to the handler.
   */
  public void send(String method, JSONObject params, BaseResponseHandler handler)
  {
    // Same call as JsonRpcClient.request, for handlers that take errors in onFailure.
    this.client.callJsonRpc(method, params, handler);
  }
}
