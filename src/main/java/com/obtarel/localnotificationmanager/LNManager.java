/*
 * Schedules and cancels local notifications for Unity through the system AlarmManager. A schedule
 * call captures Unity's current activity, builds a broadcast pending intent for AlarmReceiver that
 * carries the title, message and id, and sets a wall-clock alarm that wakes the device.
 * AlarmReceiver then posts the notification. Cancelling clears every notification the app has
 * posted, plus the pending alarm for one id. The singleton keeps the last non-null activity, which
 * both pending-intent builders use, so setActivity has to run before them.
 */
package com.obtarel.localnotificationmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LNManager {
	private static LNManager sNotificationInstance = null;
    private static final String TAG = "localnotificationmanager";
	/**
	 * Left unchanged when Unity has no current activity, so an earlier activity can still be used.
	 */
	private Activity activity;
	private NotificationManager notificationManager;

	private LNManager(){
	}
	
	public static LNManager getInstance(){
		if( sNotificationInstance == null ){
			sNotificationInstance = new LNManager();
		}
		return sNotificationInstance;
	}
	
	//schedules a notification
	public static int ScheduleLocalNotification( String title , String message, int secondsFromNowToSend, int notificationId ) {
        return getInstance().SendLocalNotification(title, message, secondsFromNowToSend, notificationId);
	}

	
	public void setActivity(){
        //get a good activity on which to send the messages
        if( com.unity3d.player.UnityPlayer.currentActivity != null )
            this.activity = com.unity3d.player.UnityPlayer.currentActivity;
    }
	//sets an alarm that posts the notification; returns 1 on success, 0 otherwise
	public int SendLocalNotification( String title , String message, int secondsFromNowToSend , int notificationId ) {
		//setup the activity so we have an activity to work with
        setActivity();

        if( this.activity != null ){

            //set at time to wait
            Calendar calendar = Calendar.getInstance();
            // The trigger time is now plus the delay; e.g. a delay of 90 seconds at 12:00:00 gives
            // 12:01:30.
            calendar.setTimeInMillis( System.currentTimeMillis() );
            calendar.add(Calendar.SECOND, ( secondsFromNowToSend ) );

			PendingIntent pendingIntent = getAlarmPendingIntent(title, message, notificationId);
			
            AlarmManager alarmManager = (AlarmManager) (activity.getSystemService(Context.ALARM_SERVICE));
            // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device to deliver
            // the broadcast.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            Log.d( TAG , "sent message: " + message );
            return 1;
        }else{
            //we got a problem
            Log.d( TAG , "No activity to use to send message: " + message );
            return 0;
        }
    }

    public PendingIntent getAlarmPendingIntent(String title, String message, int notificationId)
    {
    	Intent alarmIntent = new Intent(activity, AlarmReceiver.class); 
    	alarmIntent.putExtra("title",title);
    	alarmIntent.putExtra("message",message);
    	alarmIntent.putExtra("notificationId",notificationId);
    	
    	// The id doubles as the request code, so each id has its own pending intent.
    	// FLAG_CANCEL_CURRENT drops an earlier one for the same id, so rescheduling an id leaves
    	// only the newest alarm and extras.
    	return PendingIntent.getBroadcast(activity, notificationId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
	/**
	 * Builds an intent that matches a scheduled one so it can be cancelled. The match compares
	 * target class and request code but not extras, so title and message are not needed.
	 */
	public PendingIntent getAlarmPendingIntent(int notificationId)
	{
		Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
    	
    	return PendingIntent.getBroadcast(activity, notificationId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	//canle all local notifications
    public static void CancelAllLocalNotifications(final int notificationId) {
      // Removes every posted notification, not only this id's, and then only the alarm for this
      // id.
      getInstance().CancelLocalNotifications();
      getInstance().CancelAllAlarms(notificationId);
    }


    //cancels the posted local notifications
    public void CancelLocalNotifications() {
        Log.d(TAG, "Cancel LocalNotifications");
        // Reads Unity's current activity directly rather than the stored one.
        notificationManager = (NotificationManager) com.unity3d.player.UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager){
            notificationManager.cancelAll();
        }
        else {
            Log.d(TAG, "Empty NotificationManager! Cannot cancel LN");
        }
    }
    
    //called to cancel alarms
    public void CancelAllAlarms(final int notificationId){
    	try{
	    	// Refreshes the stored activity that getAlarmPendingIntent builds its intent with.
	    	setActivity();
	    	Activity  currentActivity = com.unity3d.player.UnityPlayer.currentActivity;
	        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
	
			alarmManager.cancel(getAlarmPendingIntent(notificationId));
	    	
    	}
    	catch (Exception e) { 
    	       // Any failure, such as Unity having no current activity, is logged here and the
    	       // caller gets no signal.
    	       Log.e( TAG,"AlarmManager update was not canceled. " + e.toString()); 
    	}
    }
}
