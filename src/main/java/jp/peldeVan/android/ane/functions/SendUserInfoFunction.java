/*
 * Passes six string arguments to AnalyticsManager.sendUserInfo along with the activity of the
 * PeldeVanContext. Missing or non-string arguments and other context types throw before the call
 * and are printed with their cause. The function still returns null.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AnalyticsManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class SendUserInfoFunction
  implements FREFunction
{
  final AnalyticsFunctions owner;

  public SendUserInfoFunction(AnalyticsFunctions owner)
  {
    this.owner = owner;
  }

  public final FREObject call(FREContext context, FREObject[] args)
  {
    try
    {
      AnalyticsManager.sendUserInfo(((PeldeVanContext)context).getActivity(), args[0].getAsString(), args[1].getAsString(), args[2].getAsString(), args[3].getAsString(), args[4].getAsString(), args[5].getAsString());
    }
    catch (Exception e) {
      e.printStackTrace();
      if (e.getCause() != null)
        e.getCause().printStackTrace();
    }
    return null;
  }
}
