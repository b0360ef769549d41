package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class AdManagerHolder
{
  public static AdManager adManager = null;

  /**
   * Lazily creates the shared AdManager from the activity of the PeldeVanContext. Any other
   * context type fails the cast.
   */
  private static void ensureAdManager(FREContext context)
  {
    if (adManager == null)
    {
      adManager = new AdManager(((PeldeVanContext)context).getActivity());
    }
  }
  private static void reset() {
    adManager = null;
  }
}
