package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.DebugLog;

/**
 * This class is used to receive asynchronous messages from Android Market.
 */
public class BillingReceiver extends BroadcastReceiver {
	/**
	 * This is the entry point for all asynchronous messages sent from Android
	 * Market to the application. This method is called by the system when
	 * broadcasting messages to our application.
	 * 
	 * Depending on the action, the relevant extras are forwarded to
	 * RalnevanBillingService, which is then started.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        // The signed data and signature are forwarded byte for byte, so the signature still
        // matches the data it was made for.
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            Intent serviceIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            // setClass makes the intent explicit, so only RalnevanBillingService receives it.
            serviceIntent.setClass(context, RalnevanBillingService.class);
            serviceIntent.putExtra("inapp_signed_data", signedData);
            serviceIntent.putExtra("inapp_signature", signature);
            context.startService(serviceIntent);
    	} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            // Every extra is logged first, which shows what arrived even when notification_id is
            // missing.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) 
                    DebugLog.debug("BillingReceiver", "Extra[" + key + "] = " + bundle.get(key));
            }
            String notifyId = intent.getStringExtra("notification_id");
            // A null or empty notification_id is dropped with a warning, and no service is
            // started.
            if (notifyId != null && notifyId.length() != 0) {
            	DebugLog.info("BillingReceiver", "notifyId: " + notifyId);
                // The service receives a separate action here, GET_PURCHASE_INFORMATION, rather
                // than the original IN_APP_NOTIFY.
                Intent serviceIntent = new Intent("com.ralnevan.android.iab.GET_PURCHASE_INFORMATION");
                serviceIntent.setClass(context, RalnevanBillingService.class);
                serviceIntent.putExtra("notification_id", notifyId);
                context.startService(serviceIntent);
            } else {
                DebugLog.warn("BillingReceiver", "onReceive IN_APP_NOTIFY, but notification_id is blank.");
            }
    	} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id becomes -1. A missing response_code becomes the ordinal of
            // RESULT_ERROR. The code travels as an ordinal, so reordering ResponseCode changes
            // what each forwarded value means.
            long requestId = intent.getLongExtra("request_id", -1L);
            int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
            Intent serviceIntent = new Intent("com.android.vending.billing.RESPONSE_CODE");
            serviceIntent.setClass(context, RalnevanBillingService.class);
            serviceIntent.putExtra("request_id", requestId);
            serviceIntent.putExtra("response_code", responseCodeIndex);
            context.startService(serviceIntent);
	    } else {
	        DebugLog.warn("BillingReceiver", "unexpected action: " + action);
	    }
    }
}
