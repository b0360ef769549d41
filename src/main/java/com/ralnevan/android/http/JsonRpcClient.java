package com.ralnevan.android.http;

import org.json.JSONObject;

/**
 * Sends JSON-RPC calls through an OAuthHttpClient.
 */
public final class JsonRpcClient
{
  private final OAuthHttpClient client;

  public JsonRpcClient(OAuthHttpClient client)
  {
    this.client = client;
  }

  /**
   * Calls a JSON-RPC method; the result or error goes to the handler.
   */
  public void request(String method, JSONObject params, RalnevanJsonHttpResponseHandler handler)
  {
    // Same call as RequestClient.send, for handlers that take errors in onError.
    this.client.callJsonRpc(method, params, handler);
  }
}
