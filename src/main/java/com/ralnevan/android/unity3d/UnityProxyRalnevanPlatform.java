/*
 * Shows the Ralnevan nickname registration dialog for Unity and sends the boolean result back as
 * the string "true" or "false".
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayer;

public class UnityProxyRalnevanPlatform {
  public void showNicknameRegistrationDialog(final String defaultNickname) {
    // The dialog is posted to the UI thread, so this method returns before the user answers.
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Ralnevan.showNicknameRegistrationDialog(defaultNickname, new Ralnevan.OnNicknameRegistrationComplete() {
          @Override
          public void onSuccess(boolean result) {
            UnityPlayer.UnitySendMessage("OnNicknameRegistrationSuccess", "OnSuccess", (result ? "true" : "false"));
          }
        });
      }
    });
  }
}
