package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import jp.peldeVan.android.ane.functions.AdManagerHolder;
import jp.peldeVan.android.ane.functions.AddLtvParamFunction;
import jp.peldeVan.android.ane.functions.AnalyticsFunctions;
import jp.peldeVan.android.ane.functions.LtvManagerHolder;
import jp.peldeVan.android.ane.functions.NullReturnFunction;
import jp.peldeVan.android.ane.functions.NullReturnFunctionAlt;
import jp.peldeVan.android.ane.functions.SendEventDetailFunction;
import jp.peldeVan.android.ane.functions.SendEventFunction;
import jp.peldeVan.android.ane.functions.SendUserInfoFunction;

/**
 * The extension's context. AIR gives it the app's activity and calls its functions by name.
 */
public class PeldeVanContext
  extends FREContext
{
  /**
   * One function per function class, named after the class.
   */
  public Map<String, FREFunction> getFunctions()
  {
    // One instance of each is shared by every function built in this call. For example, all three
    // send functions use the same AnalyticsFunctions.
    AnalyticsFunctions analyticsFunctions = new AnalyticsFunctions();
    AdManagerHolder adManagerHolder = new AdManagerHolder();
    LtvManagerHolder ltvManagerHolder = new LtvManagerHolder();

    // The map keys are the names the AIR side calls. Renaming a key breaks the call of that name.
    Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
    functions.put("sendEvent", new SendEventFunction(analyticsFunctions));
    functions.put("sendEventDetail", new SendEventDetailFunction(analyticsFunctions));
    functions.put("sendUserInfo", new SendUserInfoFunction(analyticsFunctions));
    functions.put("addLtvParam", new AddLtvParamFunction(ltvManagerHolder));
    functions.put("nullReturn", new NullReturnFunction(adManagerHolder));
    functions.put("nullReturnAlt", new NullReturnFunctionAlt(adManagerHolder));
    return functions;
  }

  /**
   * Clears the AdManager and the LtvManager together, so they are built again as a matched pair
   * when next needed.
   */
  public void dispose()
  {
    // Both fields are static, so this clears them for every context, not only this one.
    AdManagerHolder.adManager = null;
    LtvManagerHolder.ltvManager = null;
  }
}
