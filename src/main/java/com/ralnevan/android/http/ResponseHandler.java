/*
 * Carries the lifecycle of one request to callbacks: start, then success with the body or failure,
 * then finish, each sent as a numbered message. When the handler is constructed on a thread with a
 * Looper, messages go through an Android Handler and the callbacks run on that thread. Otherwise
 * processMessage runs them at once on the sending thread. AsyncRequest calls handleResponse, which
 * reads the body and decides success or failure by status code.
 */
package com.ralnevan.android.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class ResponseHandler
{
  /**
   * Null when built on a thread without a Looper, which switches sendMessage to direct calls.
   */
  private Handler handler;

  public ResponseHandler()
  {
    // Set up a handler to post events back to the correct thread if
    // possible
    boolean looperExist = Looper.myLooper() != null;
    if (looperExist)
    {
      handler = new Handler()
      {
        @Override
        public final void handleMessage(final Message message)
        {
          processMessage(message);
        }
      };
    }
  }

  public void onStart()
  {
  }

  public void onFinish()
  {
  }

  public void onSuccess(final String body)
  {
  }

  public void onFailure(final Throwable error)
  {
  }

  public void onFailure(final Throwable e, final String data)
  {
    // By default, forward to the single-argument variant
    onFailure(e);
  }

  /**
   * Called for failure messages; subclasses reach their two-argument onFailure through it.
   */
  public void dispatchFailure(final Throwable e, final String data)
  {
    onFailure(e, data);
  }

  // Methods which emulate android's Handler and Message methods
  // ////////////////////////////////////////////////////////////////////////////
  protected final void sendFailureMessage(final Throwable e, final String responseBody,
    RequestParams params)
  {
    sendMessage(obtainMessage(1, new Object[] { e, responseBody,
      params }));
  }

  protected final void sendStartMessage()
  {
    sendMessage(obtainMessage(2, null));
  }

  protected final void sendFinishMessage()
  {
    sendMessage(obtainMessage(3, null));
  }

  protected final void processMessage(final Message msg)
  {
    Object[] response;
    switch (msg.what)
    {
      case 0: // success
        onSuccess((String) msg.obj);
        break;
      case 1: // failure
        response = (Object[]) msg.obj;
        dispatchFailure((Throwable) (response[0]), (String) (response[1]));
        break;
      case 2: // start
        onStart();
        break;
      case 3: // finish
        onFinish();
        break;
    }
  }

  private void sendMessage(final Message msg)
  {
    if (handler != null)
    {
      handler.sendMessage(msg);
    } else
    {
      processMessage(msg);
    }
  }

  private Message obtainMessage(final int responseMessage, final Object response)
  {
    Message msg = null;
    if (handler != null)
    {
      msg = this.handler.obtainMessage(responseMessage, response);
    } else
    {
      // Without a Handler, a plain Message is filled in by hand, since obtainMessage needs one.
      msg = new Message();
      msg.what = responseMessage;
      msg.obj = response;
    }
    return msg;
  }

  // Interface to AsyncRequest
  // ////////////////////////////////////////////////////////////////////////////
  final void handleResponse(HttpResponse response)
  {
    StatusLine status = response.getStatusLine();
    String responseBody = null;
    try
    {
      HttpEntity entity = null;
      HttpEntity temp = response.getEntity();
      if (temp != null)
      {
        entity = new BufferedHttpEntity(temp);
      }
      // A response without an entity counts as an empty body, so success handlers get "" rather
      // than null.
      responseBody = (entity == null) ? "" : EntityUtils.toString(entity);
    } catch (IOException e)
    {
      // A read failure carries a null body, which JsonResponseHandler reports as
      // NETWORK_UNAVAILABLE.
      sendFailureMessage(e, null, null);
      return;
    }

    // Redirect, client and server statuses fail, e.g. 404 gives an HttpResponseException with the
    // body still attached; anything below 300 succeeds.
    if (status.getStatusCode() >= 300)
    {
      sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody, null);
    } else
    {
      sendMessage(obtainMessage(0, responseBody));
    }
  }
}
