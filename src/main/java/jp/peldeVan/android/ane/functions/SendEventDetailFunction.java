/*
 * Forwards nine native-extension arguments to AnalyticsManager.sendEvent with the
 * PeldeVanContext's activity: six strings, a double, an int, then a string. Too few arguments, a
 * wrong type or another context type throws before the send. The error is then printed with its
 * cause, and null is returned.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AnalyticsManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class SendEventDetailFunction
  implements FREFunction
{
  final AnalyticsFunctions owner;

  public SendEventDetailFunction(AnalyticsFunctions owner)
  {
    this.owner = owner;
  }

  public final FREObject call(FREContext context, FREObject[] args)
  {
    try
    {
      AnalyticsManager.sendEvent(((PeldeVanContext)context).getActivity(), args[0].getAsString(), args[1].getAsString(), args[2].getAsString(), args[3].getAsString(), args[4].getAsString(), args[5].getAsString(), args[6].getAsDouble(), args[7].getAsInt(), args[8].getAsString());
    }
    catch (Exception e) {
      e.printStackTrace();
      if (e.getCause() != null)
        e.getCause().printStackTrace();
    }
    return null;
  }
}
