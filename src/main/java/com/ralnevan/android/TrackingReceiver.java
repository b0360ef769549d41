package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer the Play Store broadcasts after an install, for the analytics events.
 */
public class TrackingReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "com.ralnevan.android.tracking";
    private static final String KEY_REFERRER = "install_referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            // commit writes before onReceive returns. A later referrer replaces the earlier one.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REFERRER, intent.getStringExtra("referrer")).commit();
        }
    }

    /**
     * The stored referrer, or null when none has come or there is no context.
     */
    public static String getInstallReferrer(Context context) {
        if (context == null) {
            return null;
        }
        // Null until a referrer broadcast has been stored.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
    }
}
