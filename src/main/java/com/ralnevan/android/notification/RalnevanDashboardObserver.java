/*
 * Routes the two dashboard notification ids to their own abstract callbacks and ignores every
 * other id.
 */
package com.ralnevan.android.notification;

/**
 * Hears the dashboard opening and closing, as RalnevanDashboardActivity posts them.
 */
public abstract class RalnevanDashboardObserver implements Observer {

    public static final int DASHBOARD_OPEN = 1;
    public static final int DASHBOARD_DISMISS = 2;

    @Override
    public void onNotification(int notificationId, Object data) {
        // Any id other than 1 or 2 falls through both branches, so the data argument is never
        // read.
        if (notificationId == DASHBOARD_OPEN) {
            onDashboardOpen();
        } else if (notificationId == DASHBOARD_DISMISS) {
            onDashboardDismiss();
        }
    }

    public abstract void onDashboardOpen();

    public abstract void onDashboardDismiss();
}
