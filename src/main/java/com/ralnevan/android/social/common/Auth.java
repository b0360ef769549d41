/*
 * Forwards a token to AuthApi.authorizeToken in production or sandbox mode alike. The callback
 * receives a string auth code or an Error, and in any other mode nothing is sent.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.AuthApi;

public final class Auth {
	
	public static interface OnAuthorizeTokenComplete {
	    public void onSuccess(String authCode);
	    public void onError(com.ralnevan.android.Error error);
	}

	public static void authorizeToken(String token, OnAuthorizeTokenComplete cb) {
		if (SdkUtils.isProductionMode()) {
	    	AuthApi.authorizeToken(token, cb);
	    } else if (SdkUtils.isSandboxMode()) {
	    	AuthApi.authorizeToken(token, cb);
	    }
	}
}
