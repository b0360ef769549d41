package com.ralnevan.android.notification;

/**
 * Receives the notifications posted through NotificationCenter.
 */
public interface Observer {
    /**
     * One method receives every posted id; implementors branch on notificationId.
     */
    void onNotification(int notificationId, Object data);
}
