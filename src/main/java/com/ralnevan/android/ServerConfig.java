/*
 * Wraps the current ServerUrls and exposes only its base address; each getInstance call builds a
 * new wrapper and fails just as ServerUrls.getInstance does.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The web server's base address, as ServerUrls holds it.
 */
public final class ServerConfig {

    private final ServerUrls urls;

    private ServerConfig(ServerUrls urls) {
        this.urls = urls;
    }

    public static ServerConfig getInstance() throws SDKException {
        return new ServerConfig(ServerUrls.getInstance());
    }

    public String getBaseUrl() {
        return urls.getBaseUrl();
    }
}
