/*
 * Sends text to ProfanityApi for checking in production or sandbox mode. The callback receives a
 * boolean result or an Error, and in any other mode nothing is sent.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.ProfanityApi;

public final class Profanity {

	public static interface OnCheckProfanityComplete {
		public void onSuccess(boolean isValid);

		public void onError(com.ralnevan.android.Error error);
	}

	public static void checkProfanity(String text, OnCheckProfanityComplete cb) {
		if (SdkUtils.isProductionMode()) {
	    	ProfanityApi.checkProfanity(text, cb);
	    } else if (SdkUtils.isSandboxMode()) {
	    	ProfanityApi.checkProfanity(text, cb);
	    } 
	}

}
