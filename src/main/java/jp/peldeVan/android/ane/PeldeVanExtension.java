package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension class AIR instantiates; it creates the extension's context.
 */
public class PeldeVanExtension
  implements FREExtension
{
  public void initialize()
  {
  }

  public FREContext createContext(String type)
  {
    // Every call gets a fresh context. The type argument is not used.
    return new PeldeVanContext();
  }

  public void dispose()
  {
  }
}
