package com.ralnevan.android.utils;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.rpc.ServiceProxy;

public final class RpcUtils {

	/**
	 * Wraps a client from NetworkUtils.createApiClient, which throws SDKException when the SDK is
	 * not ready or the credentials are invalid.
	 */
	public static ServiceProxy getServiceProxy(boolean autocommit) throws SDKException {
		// Each call builds a new ServiceProxy; autocommit is passed through unchanged.
		return new ServiceProxy(NetworkUtils.createApiClient(autocommit));
	}
}
