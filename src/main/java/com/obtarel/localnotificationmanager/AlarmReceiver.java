/*
 * Posts a local notification when a scheduled alarm broadcast arrives, taking the title, message
 * and id from the intent extras that LNManager attached. The notification uses the app's
 * "localnotification_icon" drawable, and tapping it opens the app through its launch intent.
 */
package com.obtarel.localnotificationmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "localnotificationmanager";

    @Override
    public void onReceive(Context context, Intent intent){
        // Used as the notification id when the extras carry no "notificationId".
        int mNotificationId = 1;
        Log.d(TAG, "onReceive called");

        if (context == null || intent == null) {
            Log.d(TAG, "onReceive was given an empty context or intent");
            return;
        }

        //retrieve message to send
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(TAG, "No information set for notification.");
            return;
        }

        // A missing title or message comes back as null.
        String title = (String)extras.get("title");
        String message = (String)extras.get("message");
        mNotificationId = extras.getInt("notificationId", mNotificationId);
        String packageName = context.getPackageName();
        Log.d(TAG, packageName);

        // get resources
        Resources resources = context.getResources();
        // Looked up by name; getIdentifier yields 0 when the app has no drawable of that name.
        int icon = resources.getIdentifier("localnotification_icon","drawable", packageName);

        //prepare notification manager
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is posted under mNotificationId, so a second alarm with the same id
        // replaces the shown notification rather than adding one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(icon)
                .setContentIntent(getLaunchPendingIntent(context, packageName));

        //get the notification
        Notification notification = mBuilder.getNotification();

        //send the notification through the notifiation manager
        mNotifyMgr.notify(mNotificationId, notification);
        Log.d(TAG, "onReceive has sent :" + message);
    }
    
    /**
     * Builds the tap action from the package's launch intent, or from an empty intent when no
     * package name is given. Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one
     * pending-intent slot and update its contents.
     */
    public PendingIntent getLaunchPendingIntent(Context context, String packageNameToUse) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent;
        if (packageNameToUse != null && !packageNameToUse.equals(""))
        {
            launchIntent = pm.getLaunchIntentForPackage(packageNameToUse);
        }
        else
        {
            launchIntent = new Intent();
        }
        return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
