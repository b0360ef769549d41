package com.ralnevan.android.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Plain HTTP client. Each request is built against the base URL and runs as an AsyncRequest on the
 * thread pool, so results arrive only through the ResponseHandler.
 */
public class BaseHttpClient
{

  // Class Variables
  // ////////////////////////////////////////////////////////////////////////////
  private final AbstractHttpClient httpClient;
  private final HttpContext httpContext;
  private ThreadPoolExecutor threadPool;
  private String userAgent;
  private String baseUrl;

  // Constructors
  // ////////////////////////////////////////////////////////////////////////////
  public BaseHttpClient()
  {
    // A pooling connection manager, since the cached pool may run several requests at once.
    this.httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
    // AsyncRequest asks this handler whether to retry an I/O failure: up to 3 retries, including
    // requests that were already sent.
    this.httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
    this.httpContext = new BasicHttpContext();
    // The cached pool makes a new thread when none is idle. Threads idle for 60 seconds end.
    this.threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
  }

  // Accessors
  // ////////////////////////////////////////////////////////////////////////////
  public void setUserAgent(String userAgent)
  {
    // With null, requests keep the client's default User-Agent.
    this.userAgent = userAgent;
  }

  public String getBaseUrl()
  {
    return this.baseUrl;
  }

  /**
   * Requests go to this URL followed by the RequestParams path and query.
   */
  public void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  /**
   * Same as setBaseUrl; used with a complete URL and an empty RequestParams.
   */
  public void setUrl(String absoluteUrl)
  {
    setBaseUrl(absoluteUrl);
  }

  /**
   * Replaces the default cached pool. The previous pool is not shut down.
   */
  public void setThreadPool(ThreadPoolExecutor threadPool)
  {
    // Only later sendRequest calls use the new pool. Requests already queued stay on the old one.
    this.threadPool = threadPool;
  }

  // Requests
  // ////////////////////////////////////////////////////////////////////////////

  /******************************************************************************
   * addExtraHeaders
   ******************************************************************************
   * Adds the headers every request carries; subclasses add their own after it
   * @param request - the HttpUriRequest in queue
   *****************************************************************************/
  void addExtraHeaders(HttpUriRequest request)
  {
    if (this.userAgent != null)
    {
      // setHeader replaces any User-Agent the request already carries rather than adding a second
      // one.
      request.setHeader("User-Agent", this.userAgent);
    }
  }

  /**
   * Builds the request against the base URL and queues it on the thread pool.
   */
  public void sendRequest(RequestParams request, ResponseHandler responseHandler)
  {
    // The base URL is read at send time, so setBaseUrl affects only later requests.
    HttpUriRequest uriRequest = request.buildRequest(getBaseUrl());
    // Headers are added before submit, since the request runs on a pool thread afterwards.
    addExtraHeaders(uriRequest);
    // The Future is dropped. An exception escaping AsyncRequest stays inside it and reaches no
    // one.
    this.threadPool.submit(new AsyncRequest(this.httpClient, this.httpContext, uriRequest,
      responseHandler, request));
  }

  /**
   * Same as sendRequest.
   */
  public void execute(RequestParams request, ResponseHandler responseHandler)
  {
    sendRequest(request, responseHandler);
  }
}
