package com.ralnevan.android.utils;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonRequestor;

public final class RequestorFactory {

	/**
	 * Wraps a client from NetworkUtils.createApiClient, which throws SDKException when the SDK is
	 * not ready or the credentials are invalid.
	 */
	public static JsonRequestor getRequestor(boolean autocommit) throws SDKException {
		// Each call builds a new JsonRequestor; autocommit is passed through unchanged.
		return new JsonRequestor(NetworkUtils.createApiClient(autocommit));
	}
}
