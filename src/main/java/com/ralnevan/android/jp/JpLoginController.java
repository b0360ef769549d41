/*
 * Signs a player in through the platform's web sign-in page and keeps the session it returns in
 * the app's private preferences. A login dialog, bound to one activity at a time, loads the
 * sign-in URL, and its web client passes the page's answer to onLoginResult. A broadcast receiver
 * registered in the constructor does the same for a sign-in that finished in the browser and came
 * back through the proxy activity. onLoginResult sets the user in UserManager and stores it, and
 * checkSession later restores that stored session on start or resume. Outcomes and errors go to
 * the platform listener when one is set, and all dialog work is posted to the activity's UI
 * thread.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.CallbackWebViewClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.BaseWebViewClient;
import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.DisplayUtils;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The login controller of the JP and KR regions. The person signs in on the platform's sign-in
 * page in a web dialog; the page answers with "ngcore:///login?user_id=…&oauth_token=…&
 * oauth_token_secret=…" (or "…?error_code=…&error=…"), and a sign-in in the browser comes back as
 * RalnevanProxyActivity's "/login_complete" with the same query. The session is kept in the app's
 * preferences, and outcomes go to the platform listener.
 */
public class JpLoginController extends LoginController {

    private static final String TAG = "JpLoginController";
    private static final String PREFERENCES = "com.ralnevan.android.session";
    /**
     * KEY_TOKEN and KEY_TOKEN_SECRET double as the query parameter names read from the sign-in
     * answer in onLoginResult, so the stored keys and the page's parameters must stay the same
     * strings.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "oauth_token";
    private static final String KEY_TOKEN_SECRET = "oauth_token_secret";

    /**
     * At most one dialog is held; it is replaced when another activity shows it or
     * setupLoginDialog runs, and dropped in onAppDestroy.
     */
    private LoginDialog dialog = null;
    /**
     * When false, showLoginDialog only logs and returns, and setLoginEnabled(false) also hides a
     * dialog that is already open.
     */
    private boolean loginEnabled = true;
    /**
     * Optional address sent to the sign-in page as the email parameter; null leaves the parameter
     * out of the URL.
     */
    private String email = null;

    public JpLoginController() {
        // Registered once per controller, so a browser sign-in that reaches the proxy activity is
        // handled even when no dialog is open.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra(RalnevanProxyActivity.EXTRA_URL_COMMAND);
                // Only the login_complete path is handled; an intent without the URL extra, or any
                // other URL command sent to the same action, is ignored.
                if (url != null && RalnevanProxyActivity.URL_COMMAND_LOGIN_COMPLETE.equals(Uri.parse(url).getPath())) {
                    onLoginResult(UrlUtils.parseQuery(url));
                }
            }
        }, new IntentFilter(RalnevanProxyActivity.getBroadcastAction()));
    }

    // Login dialog
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Prepares a new login dialog on the given activity, on its UI thread.
     */
    public void setupLoginDialog(final Activity activity) {
        // Any showing dialog is dismissed before the reference is replaced, so a window tied to an
        // earlier activity is not left on screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Cleared before construction, so a failing constructor leaves null rather than
                // the old dialog; showLoginDialog then builds one when needed.
                dialog = null;
                try {
                    dialog = new LoginDialog(activity);
                } catch (SDKException e) {
                    DebugLog.warn(TAG, "Could not set up the login dialog", e);
                }
            }
        });
    }

    /**
     * Hides the login dialog without reporting a cancel.
     */
    public void dismissLoginDialog() {
        // Without a current activity there is no UI thread to post to, so nothing is dismissed.
        Activity activity = Ralnevan.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * A player already signed in keeps playing; a guest is shown the sign-in page.
     */
    @Override
    public void showLoginDialog() {
        // A non-null user id in UserManager means a session is already set, so no dialog opens and
        // no listener is called.
        if (UserManager.getInstance().getUserId() == null) {
            showLoginDialog(false);
        }
    }

    /**
     * A cancelable dialog has a close button and closes with back; closing reports onLoginCancel.
     */
    public void showLoginDialog(final boolean cancelable) {
        final Activity activity = Ralnevan.getCurrentActivity();
        // The activity is captured before posting, so the owner check below compares against the
        // activity that was current when this was called.
        if (!loginEnabled || activity == null) {
            DebugLog.warn(TAG, "Login is not available now.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog is reused only if it belongs to this activity; one built for
                    // another activity, or none at all, is replaced.
                    if (dialog == null || dialog.getOwnerActivity() != activity) {
                        dialog = new LoginDialog(activity);
                    }
                    // Set on every show, because a reused dialog still carries the cancelable flag
                    // of its previous show.
                    dialog.setCancelable(cancelable);
                    dialog.show();
                    // The sign-in page is loaded on every show, so a reused dialog starts again
                    // from the page's beginning.
                    dialog.client.loadUrl(getLoginUrl());
                } catch (SDKException e) {
                    DebugLog.warn(TAG, "Could not show the login dialog", e);
                    // An SDKException here comes from building the dialog or reading the server
                    // and game settings, and reaches the listener as not initialized.
                    onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
                } catch (UnsupportedEncodingException e) {
                    onError(new Error(ErrorCode.BAD_REQUEST, e));
                }
            }
        });
    }

    private String getLoginUrl() throws SDKException, UnsupportedEncodingException {
        String url = ServerUrls.getInstance().getWebUrl() + "/_sdk_login?app_id="
                + URLEncoder.encode(SdkUtils.getInstance().getGameId(), "UTF-8");
        if (email != null) {
            url += "&email=" + URLEncoder.encode(email, "UTF-8");
        }
        return url;
    }

    @Override
    public void refresh() {
        // Only a visible dialog reloads its page; a hidden or missing one is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.webView.reload();
        }
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void setLoginEnabled(boolean loginEnabled) throws SDKException {
        this.loginEnabled = loginEnabled;
        // Disabling hides the dialog without a cancel callback; enabling shows nothing by itself.
        if (!loginEnabled) {
            dismissLoginDialog();
        }
    }

    // Session
    // ////////////////////////////////////////////////////////////////////////////
    private static SharedPreferences preferences() throws SDKException {
        // The preferences come from the primary activity's application context, so every caller
        // gets an SDKException until the state manager has one.
        if (!ActivityStateManager.hasInstance() || ActivityStateManager.getInstance().getPrimaryActivity() == null) {
            throw new SDKException("Ralnevan is not initialized yet.");
        }
        return ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * With a stored session the user is signed in again; without one, a sign-in is required.
     */
    @Override
    public void checkSession() throws SDKException {
        // A stored user id with a non-empty token is enough to sign in again; the token is not
        // checked with the server here, and a missing secret becomes an empty string.
        SharedPreferences prefs = preferences();
        String userId = prefs.getString(KEY_USER_ID, null);
        String token = prefs.getString(KEY_TOKEN, null);
        Ralnevan.PlatformListener listener = Ralnevan.getPlatformListener();
        if (userId != null && isValidToken(token)) {
            UserManager.getInstance().setUser(userId, token, prefs.getString(KEY_TOKEN_SECRET, ""));
            if (listener != null) {
                listener.onLoginComplete(userId);
            }
        } else if (listener != null) {
            listener.onLoginRequired();
        }
    }

    @Override
    public void resume() throws SDKException {
        // Resuming reruns checkSession, so the listener hears onLoginComplete or onLoginRequired
        // again on each resume.
        checkSession();
    }

    @Override
    public void clearSession() {
        try {
            // commit writes synchronously; when the preferences cannot be reached this is only
            // logged, and the in-memory user is cleared anyway.
            preferences().edit().clear().commit();
        } catch (SDKException e) {
            DebugLog.warn(TAG, "No session to clear", e);
        }
        UserManager.getInstance().clearUser();
    }

    @Override
    public boolean isValidToken(String token) {
        // Any non-empty string passes; null and "" fail.
        return token != null && token.length() > 0;
    }

    @Override
    public void setSessionToken(String token) {
        // The in-memory credentials change before the write, so they hold the new token even when
        // storing it fails.
        UserManager.getInstance().getCredentials().setToken(token);
        try {
            preferences().edit().putString(KEY_TOKEN, token).commit();
        } catch (SDKException e) {
            DebugLog.warn(TAG, "Could not store the session token", e);
        }
    }

    /**
     * Signs in again with a session token of the stored user.
     */
    @Override
    public void login(String token) throws SDKException {
        // Only the token is replaced; the stored user id is kept, so checkSession signs in that
        // user, or reports onLoginRequired when no user id is stored.
        if (!isValidToken(token)) {
            throw new SDKException("Invalid session token.");
        }
        setSessionToken(token);
        checkSession();
    }

    @Override
    public void loginWithToken(String token) throws SDKException {
        login(token);
    }

    @Override
    public void notifyLoginResult(String requestId, String token) {
        try {
            // Either failure of login, an invalid token or preferences not yet available, reaches
            // the listener as NO_AUTH_TOKEN.
            loginWithToken(token);
        } catch (SDKException e) {
            onError(new Error(ErrorCode.NO_AUTH_TOKEN, e));
        }
    }

    /**
     * The sign-in page's answer: a new session, or the reason it was refused.
     */
    private void onLoginResult(Bundle params) {
        // Hidden first in either outcome; dismiss does not fire the cancel listener, so no
        // onLoginCancel is reported.
        dismissLoginDialog();
        String userId = params.getString("user_id");
        String token = params.getString(KEY_TOKEN);
        // An error key, a missing user id or an empty token each make the answer a failure.
        if (params.containsKey("error") || userId == null || !isValidToken(token)) {
            int code = ErrorCode.UNAUTHORIZED.getCode();
            try {
                // Example: error_code=401 gives code 401; a missing or non-numeric error_code
                // makes parseInt throw and keeps UNAUTHORIZED's code, and a missing error keeps
                // its description.
                code = Integer.parseInt(params.getString("error_code"));
            } catch (NumberFormatException e) {
                // keeps UNAUTHORIZED
            }
            onError(new Error(code, params.getString("error", ErrorCode.UNAUTHORIZED.getDescription())));
            return;
        }
        String tokenSecret = params.getString(KEY_TOKEN_SECRET, "");
        // The user is set in memory before storing, so a failed write still leaves the player
        // signed in for this run and onLoginComplete is still sent.
        UserManager.getInstance().setUser(userId, token, tokenSecret);
        try {
            preferences().edit().putString(KEY_USER_ID, userId).putString(KEY_TOKEN, token)
                    .putString(KEY_TOKEN_SECRET, tokenSecret).commit();
        } catch (SDKException e) {
            DebugLog.warn(TAG, "Could not store the session", e);
        }
        Ralnevan.PlatformListener listener = Ralnevan.getPlatformListener();
        if (listener != null) {
            listener.onLoginComplete(userId);
        }
    }

    @Override
    public void onError(Error error) {
        DebugLog.warn(TAG, "Login error: " + error);
        Ralnevan.PlatformListener listener = Ralnevan.getPlatformListener();
        if (listener != null) {
            listener.onLoginError(error);
        }
    }

    /**
     * Another user signed in with this app elsewhere: this session ends.
     */
    @Override
    public void onUserChanged(String appToken) {
        // The stored session is cleared before the error is reported, so a listener reacting to it
        // finds no user.
        clearSession();
        onError(new Error(ErrorCode.LOGGED_IN_WITH_A_DIFFERENT_USER));
    }

    @Override
    public void logout(Ralnevan.OnLogoutComplete callback) {
        // Logout clears only the local session and calls back at once on the calling thread; the
        // callback must not be null.
        clearSession();
        callback.onSuccess();
    }

    @Override
    public void logoutWithWebView(final Ralnevan.OnLogoutComplete callback, CallbackWebViewClient cl) {
        // Logs out locally exactly as logout does; the web view client takes no part.
        logout(callback);
    }

    // Lifecycle
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAppStart() {
        // Lifecycle steps other than destroy only log.
        DebugLog.verbose(TAG, "onAppStart");
    }

    @Override
    public void onAppStop() {
        DebugLog.verbose(TAG, "onAppStop");
    }

    @Override
    public void onAppPause() {
        DebugLog.verbose(TAG, "onAppPause");
    }

    @Override
    public void onAppResume() {
        DebugLog.verbose(TAG, "onAppResume");
    }

    /**
     * The dialog's window belongs to the activity, so it goes with it.
     */
    @Override
    public void onAppDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * The sign-in page in a web dialog. Closing it (close button, back, or the page's
     * dismiss_window) is a cancel.
     */
    private final class LoginDialog extends JPBaseDialog {

        private final LoginWebViewClient client;

        LoginDialog(Activity activity) throws SDKException {
            super(activity);
            // The owner is what showLoginDialog compares against to decide whether this dialog can
            // be reused.
            setOwnerActivity(activity);
            webView = new DialogWebView(activity);
            client = new LoginWebViewClient(webView);
            webView.setWebViewClient(client);
            // Only a cancel reaches this listener, not a dismiss, so the controller's own
            // dismissals never report onLoginCancel.
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    Ralnevan.PlatformListener listener = Ralnevan.getPlatformListener();
                    if (listener != null) {
                        listener.onLoginCancel();
                    }
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses largeSize when DisplayUtils.fitsDisplayLayout() is true, otherwise smallSize.
            setupLayout(webView, DisplayUtils.fitsDisplayLayout() ? largeSize : smallSize);
            setCancelable(cancelable);
        }

        private final class LoginWebViewClient extends BaseWebViewClient {

            LoginWebViewClient(WebView webView) throws SDKException {
                super(webView);
            }

            @Override
            protected void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
                // The base class handles the URL first; dismiss_window then cancels the dialog,
                // which fires the cancel listener and onLoginCancel.
                super.handleNgcoreUrl(view, url, params);
                if (url.startsWith("ngcore:///dismiss_window")) {
                    LoginDialog.this.cancel();
                }
            }

            @Override
            protected void onLoginUrl(String url) throws SDKException {
                // The login URL's query carries the same answer as a browser sign-in and is
                // handled the same way.
                onLoginResult(UrlUtils.parseQuery(url));
            }

            @Override
            protected void onLoadingStarted() {
                // Shows the dialog's loading indicator while a page loads, and onLoadingFinished
                // hides it.
                setLoadingVisible(true);
            }

            @Override
            protected void onLoadingFinished() {
                setLoadingVisible(false);
            }
        }
    }
}
