package com.ralnevan.android.rpc;

import com.ralnevan.android.http.OAuthHttpClient;

import org.json.JSONObject;

/**
 * Sends JSON-RPC calls through an OAuthHttpClient.
 */
public final class ServiceProxy
{
  /**
   * Fixed at construction; every call made through this proxy uses the same client.
   */
  private final OAuthHttpClient client;

  public ServiceProxy(OAuthHttpClient client)
  {
    this.client = client;
  }

  /**
   * Calls a JSON-RPC method; the result or error goes to the handler.
   */
  public void call(String method, JSONObject params, ResponseHandler handler)
  {
    this.client.callJsonRpc(method, params, handler);
  }
}
