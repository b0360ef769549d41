/*
 * Receives cloud-messaging broadcasts for registration and for incoming messages, and turns
 * incoming messages into notifications. A registration result is saved to private
 * SharedPreferences and announced by a local broadcast on getResultAction, and getRegistrationId
 * reads it back. An incoming message goes to the registered listener when Ralnevan reports a
 * current activity. With no current activity, the receiver parses the extras with parsePayload and
 * posts a notification itself on a worker thread. It uses a custom layout with an optional
 * downloaded icon when the app provides the needed resources.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.DebugLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMBaseReceiver extends BroadcastReceiver 
{
	/**
	 * Set on every broadcast; until the first one arrives, getRegistrationId has no context and
	 * returns an empty string.
	 */
	private static Context appContext = null;
	/**
	 * Gets messages while an activity is running; when it is null, such messages are dropped.
	 */
	private static RemoteNotification.RemoteNotificationListener notificationListener = null;

	public static String getResultAction()
	{
		// Gives e.g. "com.ralnevan.android.C2DMBaseReceiver.Result", the action local listeners
		// filter on.
		return C2DMBaseReceiver.class.getCanonicalName() + ".Result";
	}
	
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
    	DebugLog.verbose("C2DMBaseReceiver", "Received Intent: " + intent.toString());
    	appContext = context;
		
    	if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) 
    	{
    		String registrationId = intent.getStringExtra("registration_id");
    		
    		// Results are checked in order: error, then unregistered, then a new id, and only the
    		// last case changes stored state.
    		if (intent.getStringExtra("error") != null)
    		{
    			// Registration failed.
    			DebugLog.error("C2DMBaseReceiver", "Error on registration:" + intent.getStringExtra("error"));
            } 
    		else if (intent.getStringExtra("unregistered") != null) 
            {
    			DebugLog.info("C2DMBaseReceiver", "Unregistered.");
            } 
            else if (registrationId != null) 
            {
                SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("dm_registration", registrationId);
                // commit writes synchronously, so a listener reacting to the broadcast below can
                // already read the id through getRegistrationId.
                edit.commit();
                
                LocalBroadcastManager.getInstance(context).sendBroadcast(
		    			new Intent(getResultAction())
		    				.putExtra("event_type", "REGISTRATION"));
                
                DebugLog.info("C2DMBaseReceiver", "C2DM registration key set");
                DebugLog.debug("C2DMBaseReceiver", "Registration ID set");
            }
        } 
        else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) 
        {                     
            String messageType = (String) intent.getExtras().get("message_type");
            // Only "deleted_messages" notices are filtered out; every other message type is
            // handled below.
            if (messageType != null && messageType.equals("deleted_messages")) 
            {
            	// Deleted-messages notices are ignored.
            } 
            else 
            {
    	        Activity activity = Ralnevan.getCurrentActivity();
    			if (activity == null)
    			{
    				// No current activity; show the notification here, off the main thread, as
    				// its icon may be downloaded.
    				final PendingResult result = goAsync();
    				new Thread(new Runnable() {
    					public void run() {
    						showNotification(context, intent);
    						result.finish();
    					}
    				}).start();
    			}
    			else if (null != notificationListener)
    			{
    				// App running; notify.
    				notificationListener.handleReceive(context, intent);				
    			}
            }
        }
    }
    
    /**
     * Replaces any earlier listener; passing null stops delivery while an activity runs.
     */
    public static void setNotificationListener(RemoteNotification.RemoteNotificationListener listener)
    {
    	notificationListener = listener;
    }

    /**
     * @return C2DM registration ID
     */
    static public String getRegistrationId()
    {
    	// The result is never null; an empty string means either no context yet or no saved id.
    	String id = "";
    	if (appContext != null)
    	{
	        SharedPreferences prefs = appContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
	        id = prefs.getString("dm_registration", "");
	        if (id.length() > 0)
	        {
	        	DebugLog.info("C2DMBaseReceiver", "Got stored C2DM registration key.");
	        }
	        else
	        {
	        	DebugLog.info("C2DMBaseReceiver", "No stored C2DM registration key to be recovered.");
	        }
    	}
    	else
    	{
        	DebugLog.info("C2DMBaseReceiver", "Context == null");    		
    	}
    	return id;
    }
    
    /**
     * Title is the app label and body is the payload message. Nothing is posted without an "icon"
     * or "app_icon" drawable. An icon URL makes it download over the network, which is why
     * onReceive runs it on its own thread.
     */
    public static void showNotification(Context context, Intent intent)
    {  
    	CharSequence title = "";
        try 
        {
        	ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
  			// Any failure here leaves an empty title rather than stopping the notification.
  			title = applicationInfo != null ? context.getPackageManager().getApplicationLabel(applicationInfo) : "";
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			title = "";
		}
        
        RemoteNotificationPayload remoteNotificationPayload = C2DMBaseReceiver.parsePayload(intent);
        String message = remoteNotificationPayload.getMessage();
        String description = remoteNotificationPayload.getMessage();
        
        // getIdentifier returns 0 for a missing resource, so 0 triggers the fallback name and the
        // check below.
        int iconResId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        if (iconResId == 0)
        {
        	iconResId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        if (iconResId > 0)
        {
	        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        long when = System.currentTimeMillis();
	
	        // The message also serves as the ticker text.
	        Notification notification = new Notification(iconResId, message, when);
	
	        // Opened on tap; carries the message and the extras map re-encoded as a JSON string,
	        // e.g. {"level":"5"}.
	        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	        notificationIntent.putExtra("message", remoteNotificationPayload.getMessage());	        
	    	Map<String, String> map = remoteNotificationPayload.getExtras();			
	        try 
	        {
	        	JSONObject messageObj = new JSONObject();
	        	for (String key : map.keySet())
	        	{
	        		messageObj.put(key, map.get(key));
	        	}
	        	notificationIntent.putExtra("extras", messageObj.toString());	        	
			} 
	        catch (JSONException e) 
	        {
				e.printStackTrace();
			}	        
	        
	        // Casting the current time to int gives each notification its own request code, so
	        // FLAG_UPDATE_CURRENT does not merge their pending intents and extras.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	      
	        // No default sound, vibration or lights.
	        notification.defaults = 0;
	        
	        // Custom layout resources; the default notification style is used when any of them is missing
	        int H_imageViewResId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
	        int H_titleTextViewResId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
	        int H_descTextViewResId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
	        int H_timeTextViewResId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
	        
	        int H_viewResId = 0;
	        SimpleDateFormat formatter;
	        String strDate;
	        // Time label: largeIcon style uses the default locale's short date and time, and other
	        // styles use a 12-hour clock such as "3:07 PM".
	        if ("largeIcon".equals(remoteNotificationPayload.getStyle()))
	        {
	        	H_viewResId = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
	        	DateFormat dateFormat = DateFormat.getInstance();		        	
	        	strDate = dateFormat.format(new Date());
	        }
	        else
	        {
	        	H_viewResId = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
	        	formatter = new SimpleDateFormat("h:mm a", Locale.US);
	        	strDate = formatter.format(new Date(System.currentTimeMillis()));
	        }
	        
	        // The custom layout is used only on Gingerbread or later, when the layout and all four
	        // view ids exist, and when there is an icon URL or the style is largeIcon; otherwise
	        // the standard layout is filled in.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD 
	        		&& 
	        		H_viewResId > 0 
	        		&& 
	        		H_imageViewResId > 0 
	        		&& 
	        		H_titleTextViewResId > 0 
	        		&& 
	        		H_descTextViewResId > 0 
	        		&& 
	        		H_timeTextViewResId > 0
	        		&&
	        		(
	        			(
	        				remoteNotificationPayload.getIconUrl() != null
	        				&&
	        				remoteNotificationPayload.getIconUrl().length() > 0
	        			)
	        			||
	        			"largeIcon".equals(remoteNotificationPayload.getStyle())
	        		)
	        	) 
	        {
	        	RemoteViews contentView = new RemoteViews(context.getPackageName(), H_viewResId);
	        	
	        	if (remoteNotificationPayload.getIconUrl() == null || remoteNotificationPayload.getIconUrl().length() == 0) 
	        	{
	        		contentView.setImageViewResource(H_imageViewResId, iconResId);
	        	}
	        	else 
	        	{
	        		// A blocking download; when it yields no bitmap, the app icon is shown
	        		// instead.
	        		Bitmap bitMap = downloadBitmap(remoteNotificationPayload.getIconUrl());
	        		if (bitMap != null)
	        		{
	        			contentView.setImageViewBitmap(H_imageViewResId, bitMap);
	        		}
	        		else
	        		{
	        			DebugLog.error("C2DMBaseReceiver", "Invalid icon URL: " + remoteNotificationPayload.getIconUrl());
	        			contentView.setImageViewResource(H_imageViewResId, iconResId);
	        		}
	        	}
	        	contentView.setTextViewText(H_titleTextViewResId, title);
	        	contentView.setTextViewText(H_descTextViewResId, description);
	        	contentView.setTextViewText(H_timeTextViewResId, strDate);
	        	notification.contentView = contentView;		        
	        }
	        else
	        {
	        	notification.setLatestEventInfo(context, title, description, contentIntent);		        	
	        }	        
	        // Removes the notification when it is tapped.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.contentIntent = contentIntent;
	        // The collapse key is the tag and the id is fixed at 1, so a new message with the same
	        // key replaces the shown one while different keys stack.
	        nm.notify(remoteNotificationPayload.getCollapseKey(), 1, notification);
        }
    }

	private static String getStringOrDefault(Bundle extras, String key, String defaultValue)
    {
    	// Bundle.getString gives null for a missing key or a non-String value, and both fall back
    	// to the default.
    	String value = extras.getString(key);
    	if (value != null)
    	{
    		return value;
    	}
    	return defaultValue;
    }
    
    /**
     * @param intent the intent in which to get the data from
     * @return the remote notification data.
     */
    public static RemoteNotificationPayload parsePayload(Intent intent)
    {
    	Bundle extras = intent.getExtras();
    	
    	// Defaults: no message, "normal" style, and no sound, collapse key or icon URL.
    	String message = getStringOrDefault(extras, "message", "");
    	String style = getStringOrDefault(extras, "style", "normal");
    	String sound = getStringOrDefault(extras, "sound", "");
    	String collapseKey = getStringOrDefault(extras, "collapseKey", "");
    	String iconUrl = getStringOrDefault(extras, "iconUrl", "");
    	Map<String, String> map = new HashMap<String, String>();
    	RemoteNotificationPayload remoteNotificationPayload = new RemoteNotificationPayload(message);
    	
		remoteNotificationPayload.setStyle(style);
		remoteNotificationPayload.setCollapseKey(collapseKey);
		remoteNotificationPayload.setIconUrl(iconUrl);
		remoteNotificationPayload.setSound(sound);
		
    	try 
    	{
    		// "extras" holds a JSON object as a string. Each value is stored as text through
    		// optString, so {"n":5} gives "5". Invalid JSON is logged and leaves the map empty.
    		String extrasJsonString = getStringOrDefault(extras, "extras", "{}");
			JSONObject messageObj = new JSONObject(extrasJsonString);
			Iterator<?> keyIter = messageObj.keys();
			while (keyIter.hasNext())
			{
				String key = (String) keyIter.next();
				String value = messageObj.optString(key);
				if (value != null)
				{
					map.put(key, value);
				}
			}			
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    	remoteNotificationPayload.setExtras(map);

    	return remoteNotificationPayload;
    }

    /**
     * @param url The Url in which to download the Bitmap from
     * @return the Bitmap downloaded
     */
	private static Bitmap downloadBitmap(String url) 
	{
  		// Stays null for a malformed URL, any connection or read error, or data that BitmapFactory
  		// cannot decode.
  		Bitmap bitmap = null;
  		try 
  		{
			URL _url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} 
  		catch (MalformedURLException me) 
  		{
  			DebugLog.error("C2DMBaseReceiver", "Image URL is malformed: " + url);
  			me.printStackTrace();
		} 
  		catch (Exception e) 
  		{
  			DebugLog.error("C2DMBaseReceiver", "Image not found at URL: " + url);			
			e.printStackTrace();
		}
		return bitmap;
    }
}
