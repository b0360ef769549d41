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

/**
 * Posts the form fields to the URL passed first to execute. The outcome is reported to
 * TrackingConfig on the UI thread.
 */
public final class HttpPostTask extends AsyncTask
{
  public List entries = null;
  public List formFields = null;

  public HttpPostTask(List paramList, List paramList1)
  {
    // With a null entry list, formFields stays null, sendRequest returns null and no callback
    // fires.
    if (paramList != null) {
      this.entries = paramList;
      this.formFields = paramList1;
    }
    else {
      this.entries = new ArrayList();
    }
  }

  private TrackingResult sendRequest(String[] paramArrayOfString)
  {
    TrackingResult localTrackingResult = null;

    // The request is skipped, returning null, without a URL or with empty form fields.
    if ((paramArrayOfString != null) && (paramArrayOfString.length != 0) && (this.entries != null) && (this.formFields != null) && (this.formFields.size() != 0))
    {
      localTrackingResult = new TrackingResult(this);
      HttpPost localHttpPost = new HttpPost(paramArrayOfString[0]);
      HttpClient localHttpClient = new DefaultHttpClient();
      try {
        localHttpPost.setEntity(new UrlEncodedFormEntity(this.formFields, "UTF-8"));
        // This timeout covers only connecting, at 5000 ms. Reading the response has no limit set
        // here.
        HttpConnectionParams.setConnectionTimeout(localHttpClient.getParams(), 5000);
        localHttpClient.getParams().setParameter("http.useragent", "ADMAGESMPHSDK/Android/v2.10.1/CZ/{0}/{1}/{2}");
        HttpResponse localHttpResponse = localHttpClient.execute(localHttpPost);
        localTrackingResult.statusCode = localHttpResponse.getStatusLine().getStatusCode();
      }
      catch (Exception localException)
      {
        localTrackingResult.markFailed();
      }
      finally
      {
        // A new client is made per request, so its connections are shut down each time, on success
        // and failure alike.
        localHttpClient.getConnectionManager().shutdown();
      }
    }

    return localTrackingResult;
  }

  private void handleResult(TrackingResult paramTrackingResult) {
    if (paramTrackingResult != null)
      if (200 != paramTrackingResult.getStatusCode())
        TrackingConfig.onSendFailed(this.entries);
      else
        TrackingConfig.onSendSucceeded();
  }

  private void reportProgress(String[] paramArrayOfString)
  {
    super.onProgressUpdate(paramArrayOfString);
  }

  @Override
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    return sendRequest((String[])paramArrayOfObject);
  }

  @Override
  protected final void onCancelled()
  {
    super.onCancelled();
  }

  @Override
  protected final void onPostExecute(Object paramObject)
  {
    TrackingResult localTrackingResult = (TrackingResult)paramObject;

    // Only status 200 counts as success. Any other status, or a failed request, passes the entries
    // to onSendFailed.
    if (localTrackingResult != null)
      if (200 != localTrackingResult.getStatusCode())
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
