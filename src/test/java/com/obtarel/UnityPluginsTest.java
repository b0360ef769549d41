/*
 * Drives the native alert plugin and the local notification plugin from the game host. It checks
 * what Unity is sent, which dialogs show, and what the alarm and notification shadows hold. The id
 * OpenAlert returns ties each Unity click message to its alert, and button indexes count from
 * zero.
 */
package com.obtarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obtarel.dnunitynativedialogplugin.DnDialogManager;
import com.obtarel.localnotificationmanager.AlarmReceiver;
import com.obtarel.localnotificationmanager.LNManager;
import com.ralnevan.android.GameTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The two Unity plugins: native alert dialogs and local notifications. */
public class UnityPluginsTest extends GameTest {

    @Test
    public void tappedButtonReportsItsIndexWithTheDialogId() throws Exception {
        // Shop is the third button, so the tap is reported as OnClick2: Play is 0, Later is 1 and
        // Shop is 2.
        int id = DnDialogManager.OpenAlert("Stamina", "Full.", new String[] {"Play", "Later", "Shop"}, true);
        game.settle();
        steps("tap Shop");
        assertTrue(game.printed().contains("dialog shown: \"Stamina\" \"Full.\" [Play] [Later] [Shop]\n"));
        assertTrue(game.printed().contains("UnitySendMessage DnNativeDialogManager.OnClick2 " + id + "\n"));
    }

    @Test
    public void backLeavesANonCancelableAlertAndCloseAlertClosesIt() throws Exception {
        // Opened with cancelable false, so the back step must leave it showing; only CloseAlert
        // with its id dismisses it.
        int id = DnDialogManager.OpenAlert("Update", "Loading.", new String[] {"OK"}, false);
        steps("back");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        DnDialogManager.CloseAlert(id);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A cancelable one is closed by back, and Unity hears its last button.
        id = DnDialogManager.OpenAlert("Quit", "Quit?", new String[] {"Yes", "No"}, true);
        // Back is pressed on the dialog itself, and with buttons Yes and No the last index is 1,
        // hence OnClick1.
        ShadowDialog.getLatestDialog().onBackPressed();
        game.settle();
        assertTrue(game.printed().contains("UnitySendMessage DnNativeDialogManager.OnClick1 " + id + "\n"));
    }

    // LNManager keeps the activity it gets in a static for the process, so its job is one test.
    @Test
    public void scheduledNotificationIsPostedOpensTheGameAndIsCancelled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // With no current Unity activity the plugin schedules nothing and returns 0; the same call
        // made after an activity is set returns 1.
        UnityPlayer.currentActivity = null;
        assertEquals(0, LNManager.ScheduleLocalNotification("Gift", "Waiting.", 60, 7));
        UnityPlayer.currentActivity = game.topActivity();
        // An alarm an earlier run of the game set is cancelled before this run schedules any.
        PendingIntent earlier = PendingIntent.getBroadcast(app, 6, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, 0, earlier);
        // The alarm set just above uses request code 6 and an intent to the same receiver. After
        // cancelling with 6 the alarm list must be empty before anything new is scheduled.
        LNManager.CancelAllLocalNotifications(6);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(1, LNManager.ScheduleLocalNotification("Gift", "Waiting.", 60, 7));
        assertEquals(1, alarms.getScheduledAlarms().size());
        LNManager.ScheduleLocalNotification("Coins", "Collected.", 60, 9);
        // After the 60-second alarms step, both notifications appear in the tray listing, and
        // opening Gift delivers its intent to the game's activity.
        steps("alarms 60", "tray", "notification Gift");
        assertTrue(game.printed().contains("tray: \"Gift\" \"Waiting.\"\n"));
        assertTrue(game.printed().contains("tray: \"Coins\" \"Collected.\"\n"));
        assertTrue(game.printed().contains("activity gets the intent: RalnevanUnitySDKActivity\n"));

        // Scheduled 600 seconds out so it cannot fire before the cancel; after
        // CancelAllLocalNotifications(8), both the tray and the alarm list must be empty.
        LNManager.ScheduleLocalNotification("Stamina", "Full.", 600, 8);
        LNManager.CancelAllLocalNotifications(8);
        assertTrue(tray.getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
