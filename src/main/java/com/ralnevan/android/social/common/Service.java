/*
 * Opens the friend picker, a user profile, the bank UI and the portal app, and builds balance
 * buttons, handing each request to ServiceApi in production or sandbox mode. Most methods run on
 * the caller's thread, while openFriendPicker first moves onto the primary activity's UI thread.
 * Dialog results come back through OnDialogComplete. The friend picker reports picked ids,
 * dismissal or sent invites through OnFriendPickerComplete.
 */
package com.ralnevan.android.social.common;

import android.graphics.Rect;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.ServiceApi;
import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;

public final class Service {

    public static interface OnDialogComplete {
        public void onDismiss();
    }

    public static interface OnFriendPickerComplete {
        public void onPicked(ArrayList<String> ids);
        public void onDismiss();
        public void onInviteSent(ArrayList<String> ids);
    }
    
    public static void openFriendPicker(
        final int maxFriendsToSelect,
        final OnFriendPickerComplete cb
    ) {
        // The picker is opened on the UI thread of the primary activity
        ActivityStateManager.getInstance().getPrimaryActivity().runOnUiThread(new Runnable() {
            // The parameters are final so this Runnable can capture them. The mode check runs when
            // the Runnable executes on the UI thread, not at call time.
            public final void run() {
                if (SdkUtils.isProductionMode()) {
                	ServiceApi.openFriendPicker(maxFriendsToSelect, cb);
                } else if (SdkUtils.isSandboxMode()) {
                	ServiceApi.openFriendPicker(maxFriendsToSelect, cb);
                }                
            }
        });
    }

    public static void openUserProfile(String userId, OnDialogComplete cb) {
    	if (SdkUtils.isProductionMode()) {
    		ServiceApi.openUserProfile(userId, cb);
        } else if (SdkUtils.isSandboxMode()) {
        	ServiceApi.openUserProfile(userId, cb);
        }    	
    }

    /**
     * Unlike the other methods, this skips the mode check and always calls
     * ServiceApi.launchPortalApp, so it acts in any mode.
     */
    public static void showCommunityUI(OnDialogComplete cb) {    	
    	ServiceApi.launchPortalApp(cb);
    }

    public static void showBankUi(OnDialogComplete cb) {    	
		if (SdkUtils.isProductionMode()) {
        	ServiceApi.showBankUi(cb);
        } else if (SdkUtils.isSandboxMode()) {
        	ServiceApi.showBankUi(cb);
        }
    }

    /**
     * Returns null when neither production nor sandbox mode is set, so callers must allow for a
     * null button.
     */
    public static BalanceButton getBalanceButton(
        int width,
        int height
    ) {
    	BalanceButton ret = null;
    	if (SdkUtils.isProductionMode()) {
        	ret = ServiceApi.getBalanceButton(width, height);
        } else if (SdkUtils.isSandboxMode()) {
        	ret = ServiceApi.getBalanceButton(width, height);
        }
        return ret;
    }

    /**
     * Gives the same null result outside the two modes; here the size comes from a screen Rect
     * instead of a width and height.
     */
    public static BalanceButton getBalanceButton(
            Rect screenRect
        ) {
    	BalanceButton ret = null;
    	if (SdkUtils.isProductionMode()) {        	
        	ret = ServiceApi.getBalanceButton(screenRect);
        } else if (SdkUtils.isSandboxMode()) {        	
        	ret = ServiceApi.getBalanceButton(screenRect);
        }
        return ret;
    }    

    public static void launchPortalApp(OnDialogComplete cb) {    	
        if (SdkUtils.isProductionMode()) {
        	ServiceApi.launchPortalApp(cb);
        } else if (SdkUtils.isSandboxMode()) {  
        	ServiceApi.launchPortalApp(cb);
        }
    }

}
