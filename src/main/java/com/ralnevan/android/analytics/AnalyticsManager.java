package com.ralnevan.android.analytics;

import android.app.Activity;

import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;

/**
 * Starts the SDK's own analytics: event reporting to the platform's collector and the session
 * heartbeat.
 */
public final class AnalyticsManager {

    private static AnalyticsManager instance = null;

    private AnalyticsManager() {
    }

    /**
     * Called at each initialization. The reporter is set up once, on the platform's address; the
     * heartbeat controller follows the given activity's application.
     */
    public static void initialize(Activity activity) {
        // The reporter is set up only once. If its setup fails, the failure is logged and
        // initialization goes on.
        if (!EventReporter.isInitialized()) {
            try {
                EventReporter.init(activity.getApplicationContext(), ServerUrls.getInstance().getBaseUrl());
            } catch (SDKException e) {
                DebugLog.warn("AnalyticsManager", "Events cannot be reported.", e);
            }
        }
        // Unlike the reporter, the heartbeat is started on every call.
        HeartbeatController.start(activity);
        // Created last, so getInstance stays null until a first initialize has run through.
        if (instance == null) {
            instance = new AnalyticsManager();
        }
    }

    /**
     * Null until the SDK is initialized.
     */
    public static AnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Starts the heartbeat again; it stops by itself while nothing of the game is on screen.
     */
    public void onResume() {
        HeartbeatController controller = HeartbeatController.getInstance();
        // Without a controller instance, nothing is resumed.
        if (controller != null) {
            controller.resume();
        }
    }
}
