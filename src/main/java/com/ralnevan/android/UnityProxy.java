package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.JpLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.DebugLog;

/**
 * Static entry points for the Unity side; each method forwards to the SDK singletons and logs
 * problems rather than throwing.
 */
public class UnityProxy {

    public static void initialize(final Ralnevan.Region aRegion, final Ralnevan.ServerMode aServerMode, final String aKey, final String aSecrete, final String aAppId, final Activity anActivity) {
        // The trailing false is passed through unchanged to initializeInternal; all other
        // arguments are forwarded as given.
        Ralnevan.initializeInternal(aRegion, aServerMode, aKey, aSecrete, aAppId, anActivity, false);
    }



    public static void addBalanceButton(final BalanceButton aButton) {

        // JpBalanceManager returns null before the SDK is set up, so the button is dropped with an
        // error log instead of crashing the caller.
        JpBalanceManager manager = JpBalanceManager.getInstance();
        if (manager != null) {
            manager.addButton(aButton);
        } else {
            // Ralnevan library hasn't been initialized
            DebugLog.error("UnityProxy", "Ralnevan system is not ready.");
        }
    }

    public static void onSplashComplete() {
        SdkUtils.getInstance().onSplashComplete();
    }

    /**
     * setupLoginDialog - sets up the login dialog.
     * Notice: JP or KR only, other regions only log that it is not implemented.
     */
    public static void setupLoginDialog() {
        // JP and KR both use JpLoginController; any other region reaches the else branch and only
        // logs.
        if (SdkUtils.isJP() || SdkUtils.isKR()) {
            try {
                ((JpLoginController) JpLoginController.getInstance()).setupLoginDialog(Ralnevan.getCurrentActivity());
            } catch (SDKException e) {
                // An SDKException here means no controller is available, so it is logged as a
                // warning and the dialog is not set up.
                DebugLog.warn("UnityProxy", "Could not setup login dialog", e);
            }
        } else {
            DebugLog.error("UnityProxy", "Not implemented yet:setupLoginDialog");
        }
        // Logged on every path, including failures and unsupported regions.
        DebugLog.verbose("UnityProxy", "setup login dialog called");
    }

    /**
     * dismissLoginDialog - dismisses the login dialog.
     * Notice: JP or KR only, other regions only log that it is not implemented.
     */
    public static void dismissLoginDialog() {
        // Unlike setupLoginDialog, this goes through LoginController.getInstance, which throws
        // SDKException while no controller is set.
        if (SdkUtils.isJP() || SdkUtils.isKR()) {
            try {
                ((JpLoginController) LoginController.getInstance()).dismissLoginDialog();
            } catch (SDKException e) {
                DebugLog.warn("UnityProxy", "Could not dismiss login dialog", e);
            }
        } else {
            DebugLog.error("UnityProxy", "Not implemented yet:dismissLoginDialog");
        }
        // Logged on every path, including failures and unsupported regions.
        DebugLog.verbose("UnityProxy", "dismiss login dialog called");
    }

    public static boolean isKR() {
        return SdkUtils.isKR();
    }

}
