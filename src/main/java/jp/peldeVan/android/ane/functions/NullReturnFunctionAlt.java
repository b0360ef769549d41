/*
 * Native-extension function that always returns null and never reads its context or arguments; its
 * owner is kept but not read.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public final class NullReturnFunctionAlt
  implements FREFunction
{
  final AdManagerHolder owner;

  public NullReturnFunctionAlt(AdManagerHolder owner)
  {
    this.owner = owner;
  }

  public final FREObject call(FREContext context, FREObject[] args)
  {
    return null;
  }
}
