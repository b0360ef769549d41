package com.ralnevan.android.utils;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;

/**
 * TestUtils provide common utility methods over various components for unit test.
 * 
 */
public class TestUtils {
	
	private static String logTag = "TestUtils";
	
	/**
	 * This method is used to set username and password credentials for unit tests.<br />
	 * It should NOT be used in any production builds.
	 */
	public static void loginWithUsernameAndPassword(String username, String password) {
		try
		{
			// An SDKException here is only logged, so the caller gets no signal that the login
			// result was not delivered.
			LoginController.getInstance().notifyLoginResult(username, password);
		}
		catch (SDKException se)
		{
			DebugLog.error(logTag, "Ralnevan system is not ready.", se);
		}
	}
}
