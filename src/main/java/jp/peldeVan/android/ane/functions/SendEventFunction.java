/*
 * Forwards three string arguments and an int to AnalyticsManager.sendEvent with the
 * PeldeVanContext's activity. A short argument array, a wrong type or another context type is
 * caught before the send and printed with its cause. The result is always null.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AnalyticsManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class SendEventFunction
  implements FREFunction
{
  final AnalyticsFunctions owner;

  public SendEventFunction(AnalyticsFunctions owner)
  {
    this.owner = owner;
  }

  public final FREObject call(FREContext context, FREObject[] args)
  {
    try
    {
      AnalyticsManager.sendEvent(((PeldeVanContext)context).getActivity(), args[0].getAsString(), args[1].getAsString(), args[2].getAsString(), args[3].getAsInt());
    }
    catch (Exception e) {
      e.printStackTrace();
      if (e.getCause() != null)
        e.getCause().printStackTrace();
    }
    return null;
  }
}
