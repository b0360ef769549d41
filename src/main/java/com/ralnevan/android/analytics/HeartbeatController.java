/*
 * Runs a session heartbeat. While some activity counts as active, a Handler-posted task reports a
 * fresh EventBase through EventReporter every 30 seconds, and the task stops itself once none
 * does. start creates the single static controller; on API 14 and above it also registers
 * lifecycle callbacks that count resumes minus pauses, one of the activity checks. resume and stop
 * start and cancel the beat loop, and the Heartbeat state flag keeps repeated starts from posting
 * the task twice.
 */
package com.ralnevan.android.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;

/**
 * The controller of shb heartbeat.
 */
public final class HeartbeatController {

    /**
     * Set only by start and never cleared here.
     */
    private static HeartbeatController instance = null;
    /**
     * Stays null below API 14.
     */
    private ActivityCounter activityCounter = null;
    private Heartbeat heartbeat = null;

    private HeartbeatController() {
        heartbeat = new Heartbeat();

        // Activity lifecycle callbacks need API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            activityCounter = new ActivityCounter();
        }
    }

    /**
     * Start the heartbeat controller and initialize an instance.
     */
    public static void start(Activity activity) {
        if (instance == null) {
            DebugLog.info("HeartbeatController", "Initializing..");
            instance = new HeartbeatController();
        } else {
            DebugLog.verbose("HeartbeatController", "Instance already exists.");
        }

        // Unregistering before registering keeps repeated start calls from counting each resume
        // twice.
        if (instance.activityCounter != null && activity != null) {
            // From Android API level 14 on, activity lifecycle callbacks
            // provided by the platform are used to track active activities.
            activity.getApplication().unregisterActivityLifecycleCallbacks(instance.activityCounter);
            activity.getApplication().registerActivityLifecycleCallbacks(instance.activityCounter);
        }
    }

    /**
     * Gets the instance of heartbeat controller - Internal use only.
     * Returns null when the controller has not been started.
     */
    public static HeartbeatController getInstance() {
        // If start has not run, this only logs and returns null.
        if (instance == null) {
            ServerUrls urls = null;
            Ralnevan.ServerMode mode = null;
            try {
                urls = ServerUrls.getInstance();
                mode = urls.getServerMode();
            } catch (SDKException e) {
                e.printStackTrace();
            }

            // A failed lookup (null mode), SANDBOX or PRODUCTION logs an error; any other mode
            // logs at verbose level.
            if (mode == null || mode == Ralnevan.ServerMode.SANDBOX || mode == Ralnevan.ServerMode.PRODUCTION) {
                DebugLog.error("HeartbeatController", "Platform is not initialized.");
            } else {
                DebugLog.verbose("HeartbeatController", "The server doesn't support session heartbeat.");
            }
        }

        return instance;
    }

    @Override
    protected void finalize() {
        // If the controller is garbage collected, the pending beat is cancelled.
        heartbeat.stopBeat();
    }

    /**
     * Starts the heartbeat.
     */
    public void resume() {
        heartbeat.startBeat();
    }

    /**
     * Stops the heartbeat.
     */
    public void stop() {
        heartbeat.stopBeat();
    }

    /**
     * Heartbeat task runner.
     */
    private final class Heartbeat {

        /**
         * The two values of state; they keep start and stop from repeating work.
         */
        private final int STOPPED = 0;
        private final int RUNNING = 1;

        private int state = STOPPED;

        /**
         * Handler() binds to the Looper of the constructing thread, so start must run on a thread
         * with a Looper, and beats run on that thread.
         */
        private Handler handler;
        private Runnable beatRunnable;

        private Heartbeat() {
            handler = new Handler();
            beatRunnable = new BeatTask();
        }

        /**
         * Start heartbeat.
         */
        private synchronized void startBeat() {
            // Without this guard, a second start would post a second loop and double the beat
            // rate.
            if (state == STOPPED) {
                DebugLog.info("HeartbeatController", "Starting heartbeat");
                state = RUNNING;
                // The first beat runs as soon as the Looper reaches it; later beats follow every
                // 30 s.
                handler.post(beatRunnable);
            } else {
                DebugLog.verbose("HeartbeatController", "Heartbeat already active");
            }
        }

        /**
         * Stop heartbeat.
         */
        private synchronized void stopBeat() {
            if (state == RUNNING) {
                DebugLog.info("HeartbeatController", "Stopping heartbeat");
                // Removes the pending beat, which ends the loop.
                handler.removeCallbacks(beatRunnable);
                state = STOPPED;
            } else {
                DebugLog.verbose("HeartbeatController", "Heartbeat already sopped");
            }
        }

        /**
         * Sends a heartbeat every 30 seconds while an activity is active.
         */
        private final class BeatTask implements Runnable {

            @Override
            public void run() {

                ActivityStateManager stateManager = ActivityStateManager.getInstance();

                // Checks for the presence of active activities.
                boolean isActivityActive = false;
                // && binds tighter than ||. The check is true if stateManager is non-null and
                // either someone is on screen or the primary and current activities differ, or if
                // the counter is positive. For example, a null stateManager with activeCount 1
                // still counts as active.
                if (stateManager != null &&
                    (stateManager.isAnyoneOnScreen() ||
                    stateManager.getPrimaryActivity() != stateManager.getCurrentActivity()) ||
                    activityCounter != null && activityCounter.activeCount > 0) {
                    isActivityActive = true;
                }

                if (isActivityActive) {
                    Heartbeat.this.doBeat();

                    // Re-posts itself, 30000 ms apart, for as long as activity lasts.
                    handler.postDelayed(beatRunnable, 30000);
                } else {
                    // Once stopped, only resume restarts the loop.
                    stopBeat();
                }
            }
        }

        /**
         * The event is built even when the reporter is not initialized, but it is only reported
         * when it is.
         */
        private void doBeat() {
            DebugLog.verbose("HeartbeatController", "Sending SHB..");
            EventBase event = new EventBase();
            if (EventReporter.isInitialized()) {
                EventReporter.report(event);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private final class ActivityCounter implements Application.ActivityLifecycleCallbacks {
        /**
         * Resumes minus pauses, changed only by these callbacks.
         */
        private int activeCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {
            activeCount--;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activeCount++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}
    }
}
