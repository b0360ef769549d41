/*
 * Keeps the process-wide LtvManager and builds it lazily from AdManagerHolder's shared AdManager,
 * first creating that AdManager from the PeldeVanContext's activity if it is absent.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class LtvManagerHolder
{
  public static LtvManager ltvManager = null;

  static void ensureManagers(FREContext context)
  {
    if (AdManagerHolder.adManager == null)
    {
      AdManagerHolder.adManager = new AdManager(((PeldeVanContext)context).getActivity());
    }
    if (ltvManager == null)
    {
      ltvManager = new LtvManager(AdManagerHolder.adManager);
    }
  }

  private static void resetManagers() {
    AdManagerHolder.adManager = null;
    ltvManager = null;
  }

  /**
   * Ensures the managers exist, sends with the one-argument overload when plideId is null and with
   * both arguments otherwise, then calls clearParam in either case.
   */
  private static void trackConversion(FREContext context, int ltvLevel, String plideId)
  {
    ensureManagers(context);

    if (plideId == null)
    {
      ltvManager.sendLtvConversion(ltvLevel);
    }
    else
    {
      ltvManager.sendLtvConversion(ltvLevel, plideId);
    }

    ltvManager.clearParam();
  }
}
