/*
 * Tracks each activity's lifecycle state in a map keyed by the activity's hash code, and turns
 * those per-activity events into app-wide notifications for registered listeners. Each onActivity*
 * method is meant to be called from the matching Activity callback: it first records the new state
 * through updateState, which checks it against a table of allowed predecessor states, then copies
 * the listener list and notifies from the copy. App-level conditions (anyone resumed, anyone not
 * stopped, anyone not destroyed) come from scanning the map. One process-wide instance is made by
 * createInstance, and it also holds the primary and override activities that getCurrentActivity
 * chooses between.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ActivityStateManager {
    /**
     * NULL is never stored; getState returns it for an activity with no entry, and updateState
     * treats a missing entry as NULL.
     */
    public enum ActivityState {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, RESTARTED, DESTROYED, NULL
    }

    /**
     * Set only by createInstance, so getInstance returns null until that has been called.
     */
    private static ActivityStateManager instance;
    private Activity primaryActivity;
    /**
     * When non-null this takes precedence over primaryActivity in getCurrentActivity.
     */
    private Activity overrideActivity;
    /**
     * Keyed by activity.hashCode(), so two activities with equal hash codes would share one entry;
     * onActivityDestroyed removes the entry after notifying listeners.
     */
    private HashMap<Integer, ActivityState> stateMap = new HashMap<Integer, ActivityState>();
    /**
     * Maps each target state to the states it may be entered from. All seven non-NULL states have
     * an entry, so the lookup in updateState never returns null.
     */
    private HashMap<ActivityState, ActivityState[]> transitions;
    private ArrayList<ActivityStateListener> listeners;
    /**
     * Last activity that was resumed, used to detect front changes; reset to null once every
     * tracked activity is stopped or destroyed.
     */
    private Activity frontActivity;

    private ActivityStateManager() {
        // For each target state, the states it may be entered from
        transitions = new HashMap<ActivityState, ActivityState[]>();
        transitions.put(ActivityState.CREATED, new ActivityState[] { ActivityState.NULL, ActivityState.DESTROYED });
        transitions.put(ActivityState.STARTED, new ActivityState[] { ActivityState.CREATED, ActivityState.RESTARTED });
        transitions.put(ActivityState.RESUMED, new ActivityState[] { ActivityState.STARTED, ActivityState.PAUSED });
        transitions.put(ActivityState.PAUSED, new ActivityState[] { ActivityState.RESUMED });
        transitions.put(ActivityState.STOPPED, new ActivityState[] { ActivityState.PAUSED });
        transitions.put(ActivityState.RESTARTED, new ActivityState[] { ActivityState.STOPPED });
        transitions.put(ActivityState.DESTROYED, new ActivityState[] { ActivityState.STOPPED });

        listeners = new ArrayList<ActivityStateListener>();

        frontActivity = null;
    }

    /**
     * Replaces any existing instance, discarding its recorded states, listeners and activities.
     */
    public static ActivityStateManager createInstance() {
        instance = new ActivityStateManager();
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Logs with an exception only to capture a stack trace, then still returns null when no
     * instance exists.
     */
    public static ActivityStateManager getInstance() {
        if (instance == null) {
            DebugLog.info("ActivityStateManager", "ActivityStorage's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    /**
     * Copying under the lock lets a listener add or remove listeners during a callback without
     * altering the list being iterated.
     */
    private synchronized List<ActivityStateListener> snapshotListeners() {
        List<ActivityStateListener> snapshot = new ArrayList<ActivityStateListener>();
        snapshot.addAll(listeners);
        return snapshot;
    }

    public final Activity getPrimaryActivity() {
        return this.primaryActivity;
    }

    public final void setPrimaryActivity(final Activity activity) {
        this.primaryActivity = activity;
    }

    public final Activity getCurrentActivity() {
        return (overrideActivity == null) ? primaryActivity : overrideActivity;
    }

    public final void setOverrideActivity(final Activity activity) {
        overrideActivity = activity;
    }

    public final void onActivityCreated(final Activity activity) {
        updateState(activity, ActivityState.CREATED);

        List<ActivityStateListener> listeners = snapshotListeners();
        for (ActivityStateListener listener : listeners) {
        }
    }

    public final void onActivityStarted(final Activity activity) {
        updateState(activity, ActivityState.STARTED);

        List<ActivityStateListener> listeners = snapshotListeners();
        for (ActivityStateListener listener : listeners) {
        }
    }

    public final void onActivityResumed(final Activity activity) {
        // Must be evaluated before updateState, because afterwards this activity is itself RESUMED
        // and the check would always find someone on screen; e.g. with only A PAUSED, resuming B
        // gives true.
        boolean becameShow = !isAnyoneOnScreen();
        updateState(activity, ActivityState.RESUMED);

        List<ActivityStateListener> listeners = snapshotListeners();
        if (becameShow) {
            DebugLog.debug("ActivityStateManager", "The app is on screen now.");
            for (ActivityStateListener listener : listeners) {
            }
        }

        // Resuming the same activity again does not fire onFrontChanged; after all activities
        // stop, frontActivity is null, so the next resume fires it even for the same activity.
        if (frontActivity != activity) {
            DebugLog.debug("ActivityStateManager", "The new app is front of screen now.");
            for (ActivityStateListener listener : listeners) {
                listener.onFrontChanged(activity);
            }
        }
        frontActivity = activity;

        // Listeners get onFrontChanged before onResumed for the same event.
        for (ActivityStateListener listener : listeners) {
            listener.onResumed(activity);
        }
    }

    public final void onActivityPaused(final Activity activity) {
        updateState(activity, ActivityState.PAUSED);

        List<ActivityStateListener> listeners = snapshotListeners();
        // Checked after this activity became PAUSED, so it is true whenever no other activity is
        // RESUMED, as happens while one activity has paused and the next has not yet resumed.
        if (!isAnyoneOnScreen()) {
            DebugLog.debug("ActivityStateManager", "The app is hide now.");
            for (ActivityStateListener listener : listeners) {
            }
        }

        for (ActivityStateListener listener : listeners) {
            listener.onPaused(activity);
        }
    }

    public final void onActivityStopped(final Activity activity) {
        updateState(activity, ActivityState.STOPPED);

        List<ActivityStateListener> listeners = snapshotListeners();
        boolean isAnyoneMoving = false;
        // Any state besides STOPPED and DESTROYED counts, including CREATED, STARTED and
        // RESTARTED, so an activity that is still starting keeps the app from counting as stopped.
        for (final ActivityState state : stateMap.values()) {
            if (state != ActivityState.STOPPED && state != ActivityState.DESTROYED) {
                isAnyoneMoving = true;
                break;
            }
        }
        DebugLog.verbose("ActivityStateManager", "isAnyoneMoving:" + isAnyoneMoving);

        if (!isAnyoneMoving) {
            DebugLog.debug("ActivityStateManager", "The app is stopped now.");

            for (ActivityStateListener listener : listeners) {
            }

            // Clearing this makes the next onActivityResumed report a front change.
            frontActivity = null;
        }

        for (ActivityStateListener listener : listeners) {
        }
    }

    public final void onActivityRestarted(final Activity activity) {
        updateState(activity, ActivityState.RESTARTED);

        List<ActivityStateListener> listeners = snapshotListeners();
        // True when no activity is RESUMED at this point.
        if (!isAnyoneOnScreen()) {
            DebugLog.debug("ActivityStateManager", "The app is restarted now.");
            for (ActivityStateListener listener : listeners) {
            }
        }

        for (ActivityStateListener listener : listeners) {
        }
    }

    public final void onActivityDestroyed(final Activity activity) {
        updateState(activity, ActivityState.DESTROYED);

        List<ActivityStateListener> listeners = snapshotListeners();

        boolean isAnyoneAlive = false;
        // The destroyed activity is still in the map as DESTROYED here, so it does not count; e.g.
        // A destroyed while B is STOPPED gives true.
        for (final ActivityState state : stateMap.values()) {
            if (state != ActivityState.DESTROYED) {
                isAnyoneAlive = true;
                break;
            }
        }
        DebugLog.verbose("ActivityStateManager", "isAnyoneAlive:" + isAnyoneAlive);

        if (!isAnyoneAlive) {
            DebugLog.debug("ActivityStateManager", "The app is destroyed now.");

            // onAllDestroyed reaches listeners before the per-activity onDestroyed.
            for (ActivityStateListener listener : listeners) {
                listener.onAllDestroyed();
            }
        }

        for (ActivityStateListener listener : listeners) {
            listener.onDestroyed(activity);
        }

        // Removed only after notifying, so getState inside onDestroyed still returns DESTROYED;
        // afterwards it returns NULL.
        stateMap.remove(activity.hashCode());
    }

    /**
     * The recorded state of the activity, NULL when it is not tracked.
     */
    public final synchronized ActivityState getState(final Activity activity) {
        ActivityState state = (activity == null) ? null : stateMap.get(activity.hashCode());
        return (state == null) ? ActivityState.NULL : state;
    }

    public final boolean isAnyoneOnScreen() {
        boolean isAnyoneResumed = false;
        for (final ActivityState state : stateMap.values()) {
            if (state == ActivityState.RESUMED) {
                isAnyoneResumed = true;
                break;
            }
        }
        DebugLog.verbose("ActivityStateManager", "isAnyoneOnScreen:" + isAnyoneResumed);
        return isAnyoneResumed;
    }

    /**
     * Duplicates are detected with equals via contains, so an equal listener is registered only
     * once.
     */
    public final synchronized void addListener(final ActivityStateListener listener) {
        if (listeners.contains(listener)) {
            DebugLog.warn("ActivityStateManager", "Ignoring duplicated listener registration.");
        } else {
            listeners.add(listener);
        }
    }

    public final synchronized void removeListener(final ActivityStateListener listener) {
        listeners.remove(listener);
    }

    // Records the new state and logs unexpected transitions; the state is stored either way
    private synchronized void updateState(final Activity activity, final ActivityState dstState) {
        // The warnings below never stop the put at the end; every call stores dstState. Example: a
        // STOPPED activity reported as RESUMED is checked against STARTED and PAUSED, logged as
        // invalid, and still recorded as RESUMED.
        ActivityState curState = stateMap.get(activity.hashCode());
        if (curState == null) {
            curState = ActivityState.NULL;
        }

        // Only CREATED may start from NULL. Every other event for an unknown activity means
        // Ralnevan.onCreate was not called.
        boolean initial = (dstState == ActivityState.CREATED);
        if (initial) {
            if (curState != ActivityState.NULL) {
                DebugLog.warn("ActivityStateManager", "This activity is already registered:" + activity + ":" + curState.name());
            }
        } else {
            if (curState == ActivityState.NULL) {
                DebugLog.warn("ActivityStateManager", "This activity is not registered yet:" + activity);
                DebugLog.error("ActivityStateManager", "PLEASE CALL Ralnevan.onCreate() at Activity.onCreate().");
            }
        }

        boolean available = false;
        for (final ActivityState state : transitions.get(dstState)) {
            if (curState == state) {
                available = true;
                break;
            }
        }
        if (!available) {
            DebugLog.warn("ActivityStateManager", "Invalid state changing:" + activity + ":" + curState.name() + " -> " + dstState.name());
        }

        stateMap.put(activity.hashCode(), dstState);
        DebugLog.verbose("ActivityStateManager", "Activity's state is changed:" + curState.name() + " -> " + dstState.name());
    }

    public interface ActivityStateListener {
        void onAllDestroyed();

        void onResumed(final Activity activity);

        void onPaused(final Activity activity);

        void onDestroyed(final Activity activity);

        void onFrontChanged(final Activity activity);
    }

    /**
     * Empty implementations of every callback, so a listener can override only the events it
     * needs.
     */
    public static class ActivityStateListenerAdapter implements ActivityStateListener {
        @Override
        public void onAllDestroyed() {
        }

        @Override
        public void onResumed(final Activity activity) {
        }

        @Override
        public void onPaused(final Activity activity) {
        }

        @Override
        public void onDestroyed(final Activity activity) {
        }

        @Override
        public void onFrontChanged(final Activity activity) {
        }
    }
}
