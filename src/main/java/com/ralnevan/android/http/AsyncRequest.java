/*
 * Executes one HTTP request on the thread that calls run, retrying I/O failures and HttpClient
 * NullPointerExceptions for as long as the client's retry handler agrees. Any response, whatever
 * its status, ends the loop and goes to the handler's handleResponse. Exhausted retries become a
 * failure message with a null body. When a handler is set, a start message comes first and the
 * finally block sends a finish message.
 */
package com.ralnevan.android.http;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public final class AsyncRequest implements Runnable
{
  private final AbstractHttpClient client;
  private final HttpContext context;
  private final HttpUriRequest request;
  private final ResponseHandler handler;
  private final RequestParams params;
  /**
   * Incremented before each retry decision, so the first failure asks the retry handler with count
   * 1; the count is never reset, so it keeps growing if run is called again.
   */
  private int retryCount;

  public AsyncRequest(AbstractHttpClient client, HttpContext context,
    HttpUriRequest request, ResponseHandler responseHandler, RequestParams params)
  {
    this.client = client;
    this.context = context;
    this.request = request;
    this.handler = responseHandler;
    this.params = params;
  }

  @Override
  public final void run()
  {
    try
    {
      if (handler != null)
      {
        handler.sendStartMessage();
      }
      IOException cause = null;
      HttpRequestRetryHandler retryHandler = this.client.getHttpRequestRetryHandler();
      boolean retry = true;
      while (retry)
      {
        try
        {
          if ((request != null) && (context != null))
          {
            HttpResponse response = client.execute(request, context);
            if (handler != null)
            {
              handler.handleResponse(response);
            }
          } else
          {
            // This unchecked exception is not an IOException, so it leaves run after the finish
            // message instead of being reported as a failure.
            throw new RuntimeException("Unhandeld state while making request in AsyncHttpRequest");
          }
          return;
        } catch (IOException ex)
        {
          cause = ex;
          retry = retryHandler.retryRequest(cause, ++retryCount, context);
        } catch (NullPointerException e)
        { // HttpClient may throw an NPE on some occasions; treat it as an I/O failure
          cause = new IOException("NPE in HttpClient" + e.getMessage());
          retry = retryHandler.retryRequest(cause, ++retryCount, context);
        }
      }

      // Reached only after the retry handler declines; the last I/O error is wrapped so the catch
      // below reports a ConnectException with a null response body.
      ConnectException ex = new ConnectException();
      ex.initCause(cause);
      throw ex;
    } catch (IOException e)
    {
      if (handler != null)
      {
        handler.sendFailureMessage(e, null, this.params);
      }
    } finally
    {
      if (handler != null)
      {
        handler.sendFinishMessage();
      }
    }
  }
}
