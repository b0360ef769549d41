/*
 * Defines the login and session contract that a concrete controller implements: tokens, session
 * checks, login and logout (including through a CallbackWebViewClient), login dialogs, and app
 * lifecycle hooks. One process-wide controller is installed with setInstance and read with
 * getInstance, which throws SDKException until one has been set. Subclasses register their
 * broadcast receiver through registerReceiver, which keeps one receiver per process in a static
 * field.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;

public abstract class LoginController {
    /**
     * At most one receiver is registered at a time; registerReceiver unregisters this one before
     * storing the next.
     */
    private static BroadcastReceiver receiver = null;

    private static LoginController instance = null;

    /**
     * Throws rather than returning null, so callers must handle SDKException before the controller
     * is installed.
     */
    public static LoginController getInstance() throws SDKException {
        if (instance == null)
            throw new SDKException("LoginController is not initialized yet.");

        return instance;
    }

    /**
     * Passing null uninstalls the controller, after which getInstance throws again.
     */
    public static void setInstance(LoginController controller) {
        instance = controller;
    }

    // Replaces any previously registered receiver with the given one
    protected static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Needs ActivityStateManager to exist with a primary activity set; the manager is obtained
        // from that activity's application context.
        final LocalBroadcastManager manager =
                LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext());
        DebugLog.verbose("LoginController", "Set receiver: " + manager);

        // Without this, repeated calls would leave earlier receivers still getting broadcasts that
        // match their filters.
        if (LoginController.receiver != null) {
            manager.unregisterReceiver(LoginController.receiver);
        }

        LoginController.receiver = receiver;

        manager.registerReceiver(
                LoginController.receiver,
                filter);
    }

    public abstract void clearSession();
    public abstract void setEmail(String email);
    public abstract void refresh();
    public abstract void setSessionToken(String token);
    public abstract void setLoginEnabled(boolean loginEnabled)
        throws SDKException;
    public abstract boolean isValidToken(String token);
    public abstract void checkSession()
        throws SDKException;

    public abstract void login(String token) throws SDKException;

    public abstract void loginWithToken(String token) throws SDKException;

    public abstract void onAppStart();
    public abstract void onAppStop();
    public abstract void onAppPause();
    public abstract void onAppResume();
    public abstract void onAppDestroy();

    public abstract void notifyLoginResult(String requestId, String token);

    public abstract void logout(Ralnevan.OnLogoutComplete callback);

    public abstract void logoutWithWebView(final Ralnevan.OnLogoutComplete callback, CallbackWebViewClient cl);

    public abstract void showLoginDialog();
    public abstract void resume()
        throws SDKException;
    public abstract void onError(Error error);

    public abstract void onUserChanged(String appToken);
}
