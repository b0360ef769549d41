package com.ralnevan.android.jp.leaderboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.ralnevan.android.AppConfig;
import com.ralnevan.android.DialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.partialview.PartialViewController;
import com.ralnevan.android.partialview.WebViewDialog;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.Localizer;

import java.util.HashMap;

/**
 * The JP implementations behind social.common.Service: the friend picker, the portal app, the
 * bank page and the balance button. Failures are reported through the callbacks, never thrown.
 */
public final class ServiceApi {

    private static final String TAG = "ServiceApi";

    /**
     * Package of the platform's portal app.
     */
    public static final String PORTAL_APP_PACKAGE = "com.ralnevan.portal";

    /**
     * Extra of the portal app's launch intent naming the user whose profile to open.
     */
    public static final String EXTRA_PROFILE_USER_ID = "user_id";

    private ServiceApi() {
    }

    /**
     * The callback is registered under an id before the picker shows, so the picker can reach it
     * by that id. If the picker cannot open, cb still hears onDismiss and its entry is popped, so
     * no registry entry is left behind.
     */
    public static void openFriendPicker(int maxFriendsToSelect, Service.OnFriendPickerComplete cb) {
        int id = CallbackRegistry.getInstance().push(cb);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("maxFriendsToSelect", Integer.valueOf(maxFriendsToSelect));
        try {
            PartialViewController.getInstance().show(PartialViewController.PartialViewType.FriendPicker, id, args);
        } catch (SDKException e) {
            DebugLog.error(TAG, "Could not open the friend picker", e);
            cb.onDismiss();
            CallbackRegistry.getInstance().pop(Integer.toString(id));
        }
    }

    /**
     * Opens the user's profile in the portal app, after asking; offers the download when the app
     * is missing. On Sandbox only a notice is shown.
     */
    public static void openUserProfile(String userId, Service.OnDialogComplete cb) {
        openPortalApp(userId, Localizer.localize("モバゲーアプリでプロフィールページを開きます。"),
                Localizer.localize("プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？"), cb);
    }

    /**
     * Launches the portal app, after asking; offers the download when the app is missing. On
     * Sandbox only a notice is shown.
     */
    public static void launchPortalApp(Service.OnDialogComplete cb) {
        openPortalApp(null, Localizer.localize("モバゲーアプリを起動します。よろしいですか？"),
                Localizer.localize("この機能を利用するにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？"), cb);
    }

    /**
     * Every path calls cb.onDismiss exactly once, and only after the user answers the dialog
     * shown. A null userId means a plain launch with no profile extra.
     */
    private static void openPortalApp(final String userId, String launchMessage, String downloadMessage,
            final Service.OnDialogComplete cb) {
        // The Sandbox check comes first, so on Sandbox the package manager is never asked for the
        // portal app.
        if (SdkUtils.isSandboxMode()) {
            DialogController.getInstance().showConfirm("", Localizer.localize("この機能はSandbox上では確認できません。"),
                    Localizer.localize("OK"), new DialogController.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            cb.onDismiss();
                        }
                    });
            return;
        }

        final Activity activity = Ralnevan.getCurrentActivity();
        // Null when the portal app is not installed or has no launcher activity; that case goes to
        // the download offer.
        final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(PORTAL_APP_PACKAGE);
        if (launchIntent != null) {
            DialogController.getInstance().showTwoButtonConfirm("", launchMessage, Localizer.localize("OK"),
                    Localizer.localize("キャンセル"), new DialogController.TwoButtonCallback() {
                        @Override
                        public void onConfirm() {
                            // The profile extra is only added when openUserProfile passes a user
                            // id; launchPortalApp passes null.
                            if (userId != null) {
                                launchIntent.putExtra(EXTRA_PROFILE_USER_ID, userId);
                            }
                            RalnevanProxyActivity.startActivityViaProxy(activity, launchIntent);
                            cb.onDismiss();
                        }

                        @Override
                        public void onCancel() {
                            cb.onDismiss();
                        }
                    });
        } else {
            DialogController.getInstance().showTwoButtonConfirm("", downloadMessage, Localizer.localize("OK"),
                    Localizer.localize("キャンセル"), new DialogController.TwoButtonCallback() {
                        @Override
                        public void onConfirm() {
                            RalnevanProxyActivity.out("market://details?id=" + PORTAL_APP_PACKAGE, activity);
                            cb.onDismiss();
                        }

                        @Override
                        public void onCancel() {
                            cb.onDismiss();
                        }
                    });
        }
    }

    /**
     * Opens the bank page, where coins are bought, in a web dialog; cb hears when it closes.
     */
    public static void showBankUi(final Service.OnDialogComplete cb) {
        try {
            // The app id is encoded so spaces or '&' cannot break the query. For example, an app
            // id of "a b" becomes "app_id=a%20b".
            String url = ServerUrls.getInstance().getWebUrl() + "/_sdk_bank?app_id="
                    + Uri.encode(AppConfig.getInstance().getAppId());
            WebViewDialog dialog = new WebViewDialog(Ralnevan.getCurrentActivity());
            // The listener is set before show, so cb hears every way the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cb.onDismiss();
                }
            });
            dialog.loadUrl(url);
            dialog.show();
        } catch (SDKException e) {
            DebugLog.error(TAG, "Could not open the bank", e);
            cb.onDismiss();
        }
    }

    /**
     * A balance button of the given size in pixels, on the current activity.
     */
    public static BalanceButton getBalanceButton(int width, int height) {
        BalanceButton button = new JPBalanceButton(Ralnevan.getCurrentActivity());
        // The button is sized before its first balance fetch.
        button.initialize(width, height);
        button.update();
        return button;
    }

    /**
     * A balance button that covers the given rect of the screen, for a RelativeLayout parent.
     */
    public static BalanceButton getBalanceButton(Rect screenRect) {
        BalanceButton button = new JPBalanceButton(Ralnevan.getCurrentActivity());
        // Size and margins come from the rect. For example, Rect(10, 20, 110, 60) gives a 100x40
        // button at left 10, top 20. The margins only mean this under a RelativeLayout parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenRect.width(), screenRect.height());
        params.leftMargin = screenRect.left;
        params.topMargin = screenRect.top;
        button.setLayoutParams(params);
        button.initialize(screenRect.width(), screenRect.height());
        button.update();
        return button;
    }
}
