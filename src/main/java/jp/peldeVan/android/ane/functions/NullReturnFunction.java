/*
 * Native-extension function that ignores its context and arguments and always returns null; the
 * owner it is given is only stored.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public final class NullReturnFunction
  implements FREFunction
{
  final AdManagerHolder owner;

  public NullReturnFunction(AdManagerHolder owner)
  {
    this.owner = owner;
  }

  public final FREObject call(FREContext context, FREObject[] args)
  {
    return null;
  }
}
