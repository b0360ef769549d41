/*
 * Keeps a single, process-wide list of observers and broadcasts integer notification ids to them
 * on the main thread. initialize creates the instance. addObserver, removeObserver and
 * notifyObservers each wrap their work in a Runnable and post it to a Handler bound to the main
 * Looper, so list changes and deliveries run on that thread in the order they were posted. Calls
 * made before initialize only log an error and are dropped.
 */
package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;

/**
 * Observer pattern.
 */
public class NotificationCenter {

    /**
     * Created once by initialize and never set back to null here; every static method reads it.
     */
    private static NotificationCenter instance = null;

    private Handler handler = null;

    private ArrayList<Observer> observers = null;

    private NotificationCenter() {
        observers = new ArrayList<Observer>();
        // Binding to the main Looper means the observer list is only touched by posted runnables
        // on the main thread, whatever thread the public methods are called from.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the notification center. If it already exists, its list of observers and
     * its pending callbacks are cleared instead.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new NotificationCenter();
        } else {
            DebugLog.verbose("NotificationCenter", "Instance already exists. Initializing again.");
            // The reset is itself posted, so adds posted before it still run and are then cleared.
            // removeCallbacks drops only the pending runnable currently held in each field, which
            // is the latest one each method posted.
            instance.handler.post(new Runnable() {
                public final void run() {
                    instance.observers.clear();
                    instance.handler.removeCallbacks(instance.addRunnable);
                    instance.handler.removeCallbacks(instance.removeRunnable);
                    instance.handler.removeCallbacks(instance.notifyRunnable);
                }
            });
        }
    }

    private Runnable addRunnable = null;

    public static synchronized void addObserver(final Observer observer) {
        if (instance == null) {
            DebugLog.error("NotificationCenter", "Ralnevan system is not initialized.");
        } else {
            instance.addRunnable = new Runnable() {

                public final void run() {
                    // contains compares with equals, so an observer equal to one already listed is
                    // refused with a warning.
                    if (instance.observers.contains(observer)) {
                        DebugLog.warn("NotificationCenter", "Cannot register the same object twice");
                    } else {
                        instance.observers.add(observer);
                    }
                }

            };
            instance.handler.post(instance.addRunnable);
        }
    }

    private Runnable removeRunnable = null;

    public static synchronized void removeObserver(final Observer observer) {
        if (instance == null) {
            DebugLog.error("NotificationCenter", "Ralnevan system is not initialized.");
        } else {
            instance.removeRunnable = new Runnable() {

                public final void run() {
                    instance.observers.remove(observer);
                }

            };
            instance.handler.post(instance.removeRunnable);
        }
    }

    private Runnable notifyRunnable = null;

    public static synchronized void notifyObservers(final int notificationId) {
        if (instance == null) {
            DebugLog.error("NotificationCenter", "Ralnevan system is not initialized.");
        } else {
            instance.notifyRunnable = new Runnable() {

                @Override
                public final void run() {
                    for (Observer observer : instance.observers) {
                        // Every observer receives null as the second argument.
                        observer.onNotification(notificationId, null);
                    }
                }

            };
            instance.handler.post(instance.notifyRunnable);
        }
    }
}
