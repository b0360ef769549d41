/*
 * Acts as a trampoline. Other code calls startActivityViaProxy, startActivityForResultViaProxy or
 * out, which wrap the real intent in the OriginalIntent extra, and dispatch launches that intent
 * unless it resolves to an activity in this package. The same activity also receives intents that
 * carry no wrapped intent, such as URL callbacks. Those are either rebroadcast locally under
 * getBroadcastAction() or turned into a launch of the app's main activity. Two flags control its
 * lifetime: willSkipFinishOnResume keeps it alive through the onResume that follows starting a
 * child, and the next onPause clears the flag so the onResume after that finishes the proxy. A
 * static pendingCallback carries a result callback from the static launcher to the instance.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.Localizer;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity launches other Activities.
 */
public class RalnevanProxyActivity extends Activity {

    /**
     * Paths that dispatch compares with the path of an incoming data URI to decide whether to
     * broadcast it.
     */
    public static final String URL_COMMAND_SSO_RESPONSE = "/sso_response";
    public static final String EXTRA_URL_COMMAND = "url_command";
    public static final String URL_COMMAND_LOGIN_COMPLETE = "/login_complete";
    public static final String SDK_OUT_COMMAND = "sdk_out";
    public static final String URL_BACK_FROM_AFF_APP_LAUNCH = "/from_aff_app_launch";
    /**
     * Extra whose int value is the id of the notification to cancel when the incoming intent was
     * opened from a notification.
     */
    public static final String KEY_FROM_NOTIFICATION = "FromNotification";

    /**
     * Set by the static launchers and copied into the instance by dispatch. Because it is static,
     * a second launcher call replaces a callback that has not yet been picked up, and
     * startActivityViaProxy clears it.
     */
    private static ProxyResultCallback pendingCallback;
    /**
     * Per-instance copy of pendingCallback, taken when a for-result launch is dispatched.
     * onActivityResult forwards to it.
     */
    private ProxyResultCallback resultCallback;
    /**
     * Becomes true once dispatch has handled a wrapped intent. While it is true, incoming URL
     * intents are broadcast instead of starting the main app. onResume resets it when the proxy
     * closes.
     */
    private boolean childLaunched = false;
    /**
     * True only between the start of a child launch and the next onPause, so one onResume is let
     * through without finishing.
     */
    private boolean willSkipFinishOnResume = false;
    public static final int REQUEST_CODE_FILE_UPLOADING = 1;

    public interface ProxyResultCallback {

        void onProxyResult(int requestCode, int resultCode, Intent data);

    }

    /**
     * The action names the dashboard activity class, not this one, so receivers registered for the
     * dashboard's command action get the forwarded URL commands.
     */
    public static String getBroadcastAction() {
        return RalnevanDashboardActivity.class.getCanonicalName() +
                ".Command";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.debug("RalnevanProxyActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        dispatch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debug("RalnevanProxyActivity", "onNewIntent()");

        dispatch(intent);
    }

    @Override
    public void onResume() {
        DebugLog.debug("RalnevanProxyActivity", "onResume()");
        super.onResume();

        // Example: dispatch starts a child, and the onResume that follows during launch keeps the
        // proxy. The onPause when the child covers it clears the flag, and the onResume when the
        // user returns finishes the proxy.
        if (willSkipFinishOnResume) {
            DebugLog.debug("RalnevanProxyActivity", "I'm waiting you for come back...");
        } else {
            DebugLog.debug("RalnevanProxyActivity", "I'm going down.");
            childLaunched = false;
            // finish() is skipped when the activity is already finishing, so it is not requested
            // twice.
            if (!isFinishing()) {
                DebugLog.debug("RalnevanProxyActivity", "This activity is not finishing now, We will kill this here.");
                finish();
            } else {
                DebugLog.debug("RalnevanProxyActivity", "This activity is finishing now.");
            }
        }

    }

    @Override
    public void onPause() {
        DebugLog.debug("RalnevanProxyActivity", "onPause()");
        super.onPause();

        if (willSkipFinishOnResume) {
            willSkipFinishOnResume = false;
            DebugLog.debug("RalnevanProxyActivity", "setting mWillSkipFinishOnNextResume false");
        }
    }

    /**
     * Handles both kinds of incoming intent. With an OriginalIntent extra it launches the wrapped
     * intent; without one it treats the intent's data URI as a command or as a request to open the
     * app.
     */
    protected void dispatch(Intent intent) {
        Intent launchIntent = intent.getParcelableExtra("OriginalIntent");

        if (launchIntent != null) {
            // skip myself
            DebugLog.debug("RalnevanProxyActivity", "Starting Activity:" + launchIntent);

            // Every activity that could handle the wrapped intent is checked, and if any of them
            // belongs to this package nothing is launched. A null result from the package manager
            // skips the check.
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(launchIntent, 0);
            if (resolveInfos != null) {
                List<ActivityInfo> activityList = new ArrayList<ActivityInfo>();
                for (ResolveInfo resolveInfo : resolveInfos) {
                    if (resolveInfo.activityInfo != null) {
                        activityList.add(resolveInfo.activityInfo);
                    }
                }

                String myPackageName = getPackageName();
                for (PackageItemInfo itemInfo : activityList) {
                    if (itemInfo.packageName.equals(myPackageName)) {
                        DebugLog.error("RalnevanProxyActivity", "Cannot launch internal Activity:" + itemInfo.packageName + "/" + itemInfo.name);
                        // childLaunched is still set and willSkipFinishOnResume is cleared, so the
                        // next onResume finishes the proxy without launching anything.
                        childLaunched = true;
                        willSkipFinishOnResume = false;
                        return;
                    }
                }
            }
            childLaunched = true;
            // The intent is started under this app's identity, so it passes on none of its URI
            // permissions.
            launchIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            willSkipFinishOnResume = true;
            try {
                // Request code 0 means no result was asked for, because startActivityViaProxy does
                // not set this extra, and the intent then goes to a new task. A for-result call
                // made with code 0 is handled the same way. Any other code starts the intent for a
                // result that arrives in onActivityResult.
                int requestCode = intent.getIntExtra("RequestCodeForResult", 0);
                if (requestCode == 0) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                } else {
                    // Takes the callback left by startActivityForResultViaProxy. It may be null,
                    // and then the result is ignored.
                    resultCallback = pendingCallback;
                    if (resultCallback != null) {
                        switch (requestCode) {
                        case REQUEST_CODE_FILE_UPLOADING:
                            break;
                        default:
                        }
                    }
                    startActivityForResult(launchIntent, requestCode);
                }

            } catch (ActivityNotFoundException e) {
                // When nothing can handle the intent, a localized toast is shown and the flag is
                // cleared so the next onResume closes the proxy.
                DebugLog.debug("RalnevanProxyActivity", "No available activity for" + launchIntent);
                Toast.makeText(this, Localizer.localize("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
                willSkipFinishOnResume = false;
            }

        } else {
            DebugLog.debug("RalnevanProxyActivity", "received a intent: from external app" + intent);

            // Only the URI path decides what happens; the full data string is what gets forwarded
            // in the broadcast.
            String urlString = intent.getDataString();
            Uri urlUri = Uri.parse(urlString);
            String path = urlUri.getPath();

            //Cancel notification
            if (intent.hasExtra(KEY_FROM_NOTIFICATION)) {
                int notificationId = intent.getIntExtra(KEY_FROM_NOTIFICATION, 0);
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }

            // Wake main app up if no child activity has been launched from here.
            if (childLaunched || path.equals(URL_BACK_FROM_AFF_APP_LAUNCH)) {
                if (path.equals(URL_COMMAND_SSO_RESPONSE) || path.equals(URL_COMMAND_LOGIN_COMPLETE)
                        || path.equals(URL_BACK_FROM_AFF_APP_LAUNCH)) {
                    Intent broadcastIntent = new Intent(getBroadcastAction());
                    broadcastIntent.putExtra(EXTRA_URL_COMMAND, urlString);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The app's launcher intent receives the incoming data, type and all extras, so
                // the main activity sees the same command.
                Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

                if (intent.getData() != null) {
                    if (intent.getType() != null) {
                        mainActivityIntent.setDataAndType(intent.getData(), intent.getType());
                    } else {
                        mainActivityIntent.setData(intent.getData());
                    }
                }
                mainActivityIntent.putExtras(intent);
                DebugLog.info("RalnevanProxyActivity", "booting main app: " + mainActivityIntent);
                startActivity(mainActivityIntent);
            }
            // Cleared so the onResume that follows finishes the proxy.
            willSkipFinishOnResume = false;
        }
    }

    /**
     * Opens a URL via Proxy
     * 
     * @param url The URL to view
     * @param context The Context
     */

    public static void out(String url, Context context) {
        // Wraps the URL in an ACTION_VIEW intent. dispatch refuses it if it resolves to an
        // activity of this app.
        startActivityViaProxy(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Launches an Activity via Proxy without result
     * 
     * @param context The Context
     * @param intent The Intent
     */
    public static void startActivityViaProxy(Context context, Intent intent) {
        DebugLog.debug("RalnevanProxyActivity", "startActivity()");

        // Cleared so a callback left by an earlier for-result call is not attached to this launch.
        pendingCallback = null;

        if (context == null) {
            // With no context given, the primary activity from ActivityStateManager is used to
            // start the proxy.
            context = ActivityStateManager.getInstance().getPrimaryActivity();
        }

        Intent proxyIntent = new Intent();
        proxyIntent.putExtra("OriginalIntent", intent);
        proxyIntent.setClassName(context.getPackageName(), RalnevanProxyActivity.class.getName());
        // SINGLE_TOP means a launch while the proxy is already on top arrives through onNewIntent
        // instead of creating a new instance.
        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(proxyIntent);
    }

    /**
     * Launches an Activity via Proxy with result
     * 
     * @param context The Context
     * @param intent The Intent
     * @param requestCode the requestCode to pass to onActivityResult as 'requestCode'
     * @param callback the ProxyResultCallback
     */
    public static void startActivityForResultViaProxy(Context context, Intent intent, int requestCode,
            ProxyResultCallback callback) {
        DebugLog.debug("RalnevanProxyActivity", "startActivityForResult()");

        // Stored statically because the proxy instance that handles the launch does not exist yet;
        // dispatch copies it into resultCallback.
        pendingCallback = callback;

        if (context == null) {
            context = ActivityStateManager.getInstance().getPrimaryActivity();
        }

        Intent proxyIntent = new Intent();
        proxyIntent.putExtra("OriginalIntent", intent);
        proxyIntent.putExtra("RequestCodeForResult", requestCode);
        proxyIntent.setClassName(context.getPackageName(), RalnevanProxyActivity.class.getName());
        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(proxyIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a stored callback the result is dropped. The proxy is finished afterwards by
        // onResume, not here.
        if (resultCallback != null) {
            resultCallback.onProxyResult(requestCode, resultCode, data);
        }
    }
}
