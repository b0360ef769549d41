/*
 * Holds the SDK's static state and routes the game's calls to the singletons that do the work.
 * initializeInternal must run first: it creates the configuration, the activity tracker and, on
 * its first call only, the registries, dialog and login controllers and a splash view. The
 * lifecycle methods forward each activity event to ActivityStateManager and to the login
 * controller when one exists, and they do nothing before initialization. The sign-in and dialog
 * methods report outcomes through the listener or callback they are given. Failures from
 * SDKException are logged and turned into a cancel, an error or a false result instead of being
 * thrown.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnevan.android.analytics.AnalyticsManager;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.JPConfirmDialogController;
import com.ralnevan.android.jp.JapaneseStrings;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.JpLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.partialview.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Localizer;
import com.ralnevan.android.utils.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's static entry points: initialization, the activity lifecycle, sign-in and the
 * platform's dialogs.
 */
public final class Ralnevan {

    private static final String TAG = "Ralnevan";

    public enum Region {
        JP, KR;

        /**
         * The constant of that ordinal, as Unity passes it.
         */
        public static Region fromInt(int value) {
            // This indexes values() directly. For example, 1 gives KR, and an out-of-range value
            // throws ArrayIndexOutOfBoundsException.
            return values()[value];
        }
    }

    public enum ServerMode {
        SANDBOX, PRODUCTION;

        /**
         * The constant of that ordinal, as Unity passes it.
         */
        public static ServerMode fromInt(int value) {
            // Here 0 gives SANDBOX and 1 gives PRODUCTION. Any other value throws
            // ArrayIndexOutOfBoundsException.
            return values()[value];
        }
    }

    public enum TargetUserGrade {
        DEFAULT, GRADE2, GRADE3
    }

    public enum MarketCode {
        MBGA, AMKT, DAUM, DAUM_DENA, TSTORE, SAMSUNG, OLLEH;

        public String toShortString() {
            // The result is the constant's name in lower case, for example DAUM_DENA becomes
            // "daum_dena".
            return name().toLowerCase();
        }
    }

    public interface PlatformListener {
        void onLoginComplete(String userId);

        void onLoginRequired();

        void onLoginError(Error error);

        void onLoginCancel();

        void onSplashComplete();
    }

    public interface OnLogoutComplete {
        void onSuccess();

        void onCancel();
    }

    public interface OnNicknameRegistrationComplete {
        void onSuccess(boolean result);
    }

    public interface OnUpgradeDialogComplete {
        void onDismiss();
    }

    /**
     * Set only at the end of initializeInternal. It separates the first call, which builds the
     * singletons, from later calls.
     */
    private static boolean initialized = false;
    /**
     * There is a single listener slot, shared by every caller of the sign-in methods.
     */
    private static PlatformListener platformListener = null;
    /**
     * This is non-null from the first initialization until hideSplashScreen's posted task runs.
     */
    private static View splashView = null;

    private Ralnevan() {
    }

    /**
     * Sets the SDK up with the game's configuration and its activity. The configuration is
     * replaced on every call; the singletons that hold listeners and pending callbacks are
     * created only by the first.
     */
    static void initializeInternal(Region region, ServerMode mode, String consumerKey, String consumerSecret,
            String appId, Activity activity, boolean nativeSdk) {
        SdkUtils.createInstance(region, mode, appId, nativeSdk, activity);
        ServerUrls.createInstance(mode);
        UserManager.getInstance().setConsumer(consumerKey, consumerSecret);

        // ActivityStateManager is created once, but the primary activity is replaced on every
        // call, so re-initializing with a new activity retargets it.
        if (!ActivityStateManager.hasInstance()) {
            ActivityStateManager.createInstance();
        }
        ActivityStateManager.getInstance().setPrimaryActivity(activity);

        if (!initialized) {
            // These are created only once, so listeners and pending callbacks registered with them
            // survive a later re-initialization.
            CallbackRegistry.createInstance();
            NotificationCenter.initialize();
            ErrorCode.Init(activity);
            Localizer.setInstance(JapaneseStrings.create());
            DialogController.setInstance(new JPConfirmDialogController());
            JpBalanceManager.createInstance();
            CommunityButtonController.create(activity);
            // The login controller is installed only for JP or KR. With any other region value,
            // LoginController.getInstance keeps failing and the lifecycle hooks skip it.
            if (region == Region.JP || region == Region.KR) {
                LoginController.setInstance(new JpLoginController());
            }
            // The splash view goes over the first activity's content until hideSplashScreen
            // removes it.
            showSplashScreen(activity);
        }
        // Analytics and the SDK core are initialized again on every call, unlike the one-time
        // block above.
        AnalyticsManager.initialize(activity);
        RalnevanSdk.initialize(activity);
        initialized = true;
        DebugLog.info(TAG, "Initialized: " + region + ", " + mode + ", app " + appId);
    }

    public static Activity getCurrentActivity() {
        // This is null before initialization, so callers that use the result directly need the SDK
        // initialized.
        return ActivityStateManager.hasInstance() ? ActivityStateManager.getInstance().getCurrentActivity() : null;
    }

    /**
     * True when the primary activity is not in front, or the SDK is not running.
     */
    public static boolean isRootActivityPaused() {
        if (!ActivityStateManager.hasInstance()) {
            return true;
        }
        ActivityStateManager manager = ActivityStateManager.getInstance();
        // Any state other than RESUMED counts as paused, including a started but not yet resumed
        // activity.
        return manager.getState(manager.getPrimaryActivity()) != ActivityStateManager.ActivityState.RESUMED;
    }

    // Lifecycle: each call before initialization does nothing.
    // ////////////////////////////////////////////////////////////////////////////
    public static void onCreate(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityCreated(activity);
        }
    }

    public static void onStart(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityStarted(activity);
            LoginController login = loginController();
            if (login != null) {
                login.onAppStart();
            }
        }
    }

    public static void onResume(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityResumed(activity);
            LoginController login = loginController();
            if (login != null) {
                login.onAppResume();
            }
            // Resuming also restarts analytics ticking, which registerTick does too.
            AnalyticsManager.getInstance().onResume();
        }
    }

    public static void onPause(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityPaused(activity);
            LoginController login = loginController();
            if (login != null) {
                login.onAppPause();
            }
        }
    }

    public static void onStop(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityStopped(activity);
            LoginController login = loginController();
            if (login != null) {
                login.onAppStop();
            }
        }
    }

    public static void onRestart(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityRestarted(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        if (ActivityStateManager.hasInstance()) {
            ActivityStateManager.getInstance().onActivityDestroyed(activity);
            LoginController login = loginController();
            if (login != null) {
                login.onAppDestroy();
            }
        }
    }

    /**
     * The region's login controller, or null where there is none.
     */
    private static LoginController loginController() {
        try {
            // Turning the SDKException into null lets the lifecycle methods run without a login
            // controller instead of throwing.
            return LoginController.getInstance();
        } catch (SDKException e) {
            return null;
        }
    }

    // Sign-in
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Replaces the listener of an earlier call; it may come before initialization.
     */
    public static void addPlatformListener(Activity activity, PlatformListener listener) {
        // The activity argument is not used, and a listener set before initialization is kept.
        platformListener = listener;
    }

    public static PlatformListener getPlatformListener() {
        return platformListener;
    }

    public static void checkLoginStatus() {
        try {
            LoginController.getInstance().checkSession();
        } catch (SDKException e) {
            DebugLog.warn(TAG, "Could not check the login status", e);
            if (platformListener != null) {
                // A failed session check reaches the listener as a not-initialized error, and only
                // when a listener is set.
                platformListener.onLoginError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    public static void showLoginDialog() {
        // Without an argument, the dialog opens as non-cancelable.
        showLoginDialog(false);
    }

    public static void showLoginDialog(boolean cancelable) {
        try {
            ((JpLoginController) LoginController.getInstance()).showLoginDialog(cancelable);
        } catch (SDKException e) {
            // If no login controller is installed, the dialog is not shown and the caller gets no
            // signal.
            DebugLog.warn(TAG, "Could not show the login dialog", e);
        }
    }

    public static void showLogoutDialog(final OnLogoutComplete callback) {
        DialogController.getInstance().showTwoButtonConfirm(Localizer.localize("ログアウト"),
                Localizer.localize("ログアウトします。よろしいですか？"), Localizer.localize("OK"),
                Localizer.localize("キャンセル"), new DialogController.TwoButtonCallback() {
                    @Override
                    public void onConfirm() {
                        // Only confirming starts the logout, and the logout reports through the
                        // same callback.
                        try {
                            LoginController.getInstance().logout(callback);
                        } catch (SDKException e) {
                            DebugLog.warn(TAG, "Could not log out", e);
                            // A logout that cannot start is reported as a cancel, the same as
                            // declining the dialog.
                            callback.onCancel();
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
    }

    // Splash
    // ////////////////////////////////////////////////////////////////////////////
    private static void showSplashScreen(Activity activity) {
        // A plain white view covering the whole content area serves as the splash.
        splashView = new View(activity);
        splashView.setBackgroundColor(Color.WHITE);
        activity.addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hideSplashScreen() {
        // Removal is posted to the main looper because views may only be changed on the UI thread;
        // this lets the method be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The parent check makes a second call, or a call with no splash shown, do
                // nothing.
                if (splashView != null && splashView.getParent() != null) {
                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                }
                // Clearing the field lets a later call skip the work.
                splashView = null;
            }
        });
    }

    // Dialogs
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Lets the signed-in user register a nickname, prefilled with the given one. The result is
     * false when the dialog is closed or the server refuses the name (for one already taken).
     */
    public static void showNicknameRegistrationDialog(String defaultNickname,
            final OnNicknameRegistrationComplete callback) {
        final EditText input = new EditText(getCurrentActivity());
        input.setSingleLine(true);
        input.setText(defaultNickname);
        new AlertDialog.Builder(getCurrentActivity())
                .setView(input)
                .setPositiveButton(Localizer.localize("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button dismisses rather than cancels the dialog, so the
                        // cancel listener does not also report false.
                        registerNickname(input.getText().toString(), callback);
                    }
                })
                .setNegativeButton(Localizer.localize("キャンセル"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling sends the Cancel button to the same listener as the back key,
                        // so both report false.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onSuccess(false);
                    }
                })
                .show();
    }

    private static void registerNickname(String nickname, final OnNicknameRegistrationComplete callback) {
        try {
            JSONObject params = new JSONObject();
            // "@me" is passed as the user id for the JSON-RPC call.
            params.put("userId", "@me");
            params.put("nickname", nickname);
            // This false flag is passed through to NetworkUtils.createApiClient.
            NetworkUtils.createApiClient(false).callJsonRpc("people.registerNickname", params, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    callback.onSuccess(true);
                }

                @Override
                public void onApiError(Error error, JSONObject response) {
                    DebugLog.warn(TAG, "Nickname registration failed: " + error);
                    // Any API error, a taken name included, is reported as false.
                    callback.onSuccess(false);
                }
            });
        } catch (JSONException e) {
            // A JSONException while building the parameters, or an SDKException, also reports
            // false, so the caller is not left without an answer.
            callback.onSuccess(false);
        } catch (SDKException e) {
            DebugLog.warn(TAG, "Could not register the nickname", e);
            callback.onSuccess(false);
        }
    }

    public static void openUpgradeDialog(TargetUserGrade grade, OnUpgradeDialogComplete callback) {
        // The callback waits in the registry under this id, which the partial view carries so the
        // dismissal can find it later.
        int id = CallbackRegistry.getInstance().push(callback);
        HashMap<String, Object> args = new HashMap<String, Object>();
        // The grade is stored as the enum itself, not as its name or ordinal.
        args.put("targetGrade", grade);
        try {
            PartialViewController.getInstance().show(PartialViewController.PartialViewType.UpgradeUser, id, args);
        } catch (SDKException e) {
            DebugLog.warn(TAG, "Could not open the upgrade dialog", e);
            // The registry entry is removed again by the id's string form, and the callback is
            // called directly so it still runs once.
            CallbackRegistry.getInstance().pop(Integer.toString(id));
            callback.onDismiss();
        }
    }

    // Others
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Starts the session heartbeat ticking while the game is in front.
     */
    public static void registerTick() {
        // The null check lets this be called before analytics is set up.
        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().onResume();
        }
    }

    public static MarketCode getMarketCode() {
        // MBGA is the fallback while no SdkUtils instance exists.
        return (SdkUtils.getInstance() == null) ? MarketCode.MBGA : SdkUtils.getInstance().getMarket();
    }

    public static String getSdkVersion() {
        return SdkUtils.getVersion();
    }
}
