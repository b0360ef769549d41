/*
 * Native-extension function that adds one key/value param to the shared LtvManager, creating the
 * managers first if they are absent.
 */
package jp.peldeVan.android.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public final class AddLtvParamFunction
  implements FREFunction
{
  final LtvManagerHolder owner;

  public AddLtvParamFunction(LtvManagerHolder owner)
  {
    this.owner = owner;
  }

  public final FREObject call(FREContext context, FREObject[] args)
  {
    try
    {
      LtvManagerHolder.ensureManagers(context);
      String key = args[0].getAsString();
      String value = args[1].getAsString();

      LtvManagerHolder.ltvManager.addParam(key, value);
    }
    catch (Exception e) {
      // Bad arguments, such as fewer than two or non-string values, are only printed along with
      // their cause, and call still returns null.
      e.printStackTrace();
      if (e.getCause() != null)
        e.getCause().printStackTrace();
    }
    return null;
  }
}
