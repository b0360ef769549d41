package com.ralnevan.android.utils;

import com.ralnevan.android.http.RequestClient;
import com.ralnevan.android.lang.SDKException;

public final class RequestClients {

	/**
	 * Wraps a client from NetworkUtils.createApiClient, which throws SDKException when the SDK is
	 * not ready or the credentials are invalid.
	 */
	public static RequestClient getClient(boolean autocommit) throws SDKException {
		// Each call wraps a new RequestClient; autocommit is passed through unchanged.
		return new RequestClient(NetworkUtils.createApiClient(autocommit));
	}
}
