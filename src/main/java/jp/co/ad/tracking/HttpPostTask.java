/*
 * Posts URL-encoded form fields to one URL on a background thread and reports the HTTP outcome to
 * TrackingConfig on the UI thread. The constructor fixes the entries and form fields, and execute
 * passes the URL array to doInBackground, where sendRequest builds a TrackingResult. onPostExecute
 * then calls onSendSucceeded for status 200, or onSendFailed with the entries for any other
 * status.
 */
package jp.co.ad.tracking;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpPostTask extends AsyncTask
{
  public List entries = null;
  public List formFields = null;

  public HttpPostTask(List entries, List formFields)
  {
    // With null entries the form fields are dropped and entries becomes an empty list, so
    // formFields stays null and sendRequest sends nothing.
    if (entries != null) {
      this.entries = entries;
      this.formFields = formFields;
    }
    else {
      this.entries = new ArrayList();
    }
  }

  private TrackingResult sendRequest(String[] urls)
  {
    TrackingResult result = null;

    // Any missing input yields null, and onPostExecute then calls neither TrackingConfig method;
    // only urls[0] is posted to.
    if ((urls != null) && (urls.length != 0) && (this.entries != null) && (this.formFields != null) && (this.formFields.size() != 0))
    {
      result = new TrackingResult(this);
      HttpPost post = new HttpPost(urls[0]);
      HttpClient client = new DefaultHttpClient();
      try {
        post.setEntity(new UrlEncodedFormEntity(this.formFields, "UTF-8"));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        client.getParams().setParameter("http.useragent", "ADMAGESMPHSDK/Android/v2.10.1/CZ/{0}/{1}/{2}");
        HttpResponse response = client.execute(post);
        result.statusCode = response.getStatusLine().getStatusCode();
      }
      catch (Exception e)
      {
        // Network and encoding errors end here, and the finally block still shuts down the
        // client's connection manager.
        result.markFailed();
      }
      finally
      {
        client.getConnectionManager().shutdown();
      }
    }

    return result;
  }

  private void handleResult(TrackingResult result) {
    if (result != null)
      if (200 != result.getStatusCode())
        TrackingConfig.onSendFailed(this.entries);
      else
        TrackingConfig.onSendSucceeded();
  }

  private void reportProgress(String[] values)
  {
    super.onProgressUpdate(values);
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    // The array given to execute must itself be a String[]; an Object[] that merely holds strings
    // fails this cast.
    return sendRequest((String[])params);
  }

  @Override
  protected final void onCancelled()
  {
    super.onCancelled();
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    TrackingResult trackingResult = (TrackingResult)result;

    if (trackingResult != null)
      if (200 != trackingResult.getStatusCode())
        TrackingConfig.onSendFailed(this.entries);
      else
        TrackingConfig.onSendSucceeded();
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
  }
}
