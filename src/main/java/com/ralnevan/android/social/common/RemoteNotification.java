package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.RemoteNotificationApi;

/**
 * The RemoteNotification class provides methods to register an object to
 * receive remote notifications, parse the payload sent by the push server
 * when a remote notification is received, display status bar notification,
 * turn on & off remote notification as well as sending remote notifications to
 * other users via the push server.
 *
 */
public class RemoteNotification {
    /**
     * Only static members are exposed, so no instances are created.
     */
    private RemoteNotification() {
    }

    public static interface OnGetRemoteNotificationsEnabledComplete {
        public void onSuccess(boolean enabled);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnSetRemoteNotificationsEnabledComplete {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnSendComplete {
        public void onSuccess(RemoteNotificationResponse response);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * This interface can be implemented to listen to remote notifications
     *
     */
    public static interface RemoteNotificationListener {
        /**
         * Receives the Context and Intent exactly as handed to the broadcast receiver.
         */
        void handleReceive(Context context, Intent intent);
    }

    /**
     * Any object who wants to listen to the remote notifications, must implement the
     * RemoteNotificationListener interface, and pass itself in through this
     * method.
     *
     * @param listener
     *                An object that implements the RemoteNotificationListener
     *                interface
     */
    public static void setListener(RemoteNotificationListener listener) {
    	// Outside production and sandbox mode the listener is not registered and receives nothing.
    	if (SdkUtils.isProductionMode()) {        	
    		C2DMBaseReceiver.setNotificationListener(listener);
        } else if (SdkUtils.isSandboxMode()) {        	
        	C2DMBaseReceiver.setNotificationListener(listener);
        }
    }

    /**
     * This method should be called to extract the payload sent from the push
     * server when a remote notification is received.
     *
     * @param intent
     *                The intent which contains the payload sent from the push
     *                server
     * @return RemoteNotificationPayload The decoded payload object
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
    	// Stays null unless the mode is production or sandbox, so callers must handle a null
    	// result.
    	RemoteNotificationPayload result = null;
    	if (SdkUtils.isProductionMode()) {        	
    		result = C2DMBaseReceiver.parsePayload(intent);
        } else if (SdkUtils.isSandboxMode()) {        	
        	result = C2DMBaseReceiver.parsePayload(intent);
        }
        return result;
    }

    /**
     * This will display the status bar icon and drop down notification of the
     * remote push notification.
     *
     * @param context
     *                The Context of the BroadcastReceiver
     * @param intent
     *                The intent that can be used for extracting the notification
     *                message
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
    	// The notification is shown only in production or sandbox mode. Otherwise the call does
    	// nothing.
    	if (SdkUtils.isProductionMode()) {        	
    		C2DMBaseReceiver.showNotification(context, intent);
        } else if (SdkUtils.isSandboxMode()) {        	
        	C2DMBaseReceiver.showNotification(context, intent);
        }
    }

    /**
     * Send a remote push notification to another recipient, requires the
     * developer to understand how to compose the
     * {@link RemoteNotificationPayload}.
     *
     * @param toUserId
     *                The user id of the recipient
     * @param payload
     *                The {@link RemoteNotificationPayload} to be sent
     * @param cb
     *                A callback for handling the result of the request
     */
    public static void send(String toUserId, RemoteNotificationPayload payload, OnSendComplete cb) {
    	// The payload is passed as given to RemoteNotificationApi.send, with no checks here.
    	if (SdkUtils.isProductionMode()) {        	
    		RemoteNotificationApi.send(toUserId, payload, cb);
        } else if (SdkUtils.isSandboxMode()) {        	
        	RemoteNotificationApi.send(toUserId, payload, cb);
        }
    }

    /**
     * Reports through the callback whether the user should receive remote
     * notifications.
     *
     * @param cb
     *                A callback which returns a boolean value
     */
    public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete cb) {
    	// Outside the two modes cb is never invoked, so a caller waiting on it will not proceed.
    	if (SdkUtils.isProductionMode()) {        	
    		RemoteNotificationApi.getEnabled(cb);
        } else if (SdkUtils.isSandboxMode()) {        	
        	RemoteNotificationApi.getEnabled(cb);
        }  
    }

    /**
     * Sets the enabled state of remote notifications.
     *
     * @param flag
     *                Denotes if the flag should be enabled or not
     * @param cb
     *                A callback which is invoked upon success call or incase any
     *                error is encountered
     */
    public static void setRemoteNotificationsEnabled(boolean flag, OnSetRemoteNotificationsEnabledComplete cb) {
    	// The flag is passed unchanged, and cb reports the outcome only in production or sandbox
    	// mode.
    	if (SdkUtils.isProductionMode()) {        	
    		RemoteNotificationApi.setEnabled(flag, cb);
        } else if (SdkUtils.isSandboxMode()) {        	
        	RemoteNotificationApi.setEnabled(flag, cb);
        }  
    }
}
