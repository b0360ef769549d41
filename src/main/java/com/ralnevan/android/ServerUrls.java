/*
 * Holds one base address and server mode, set by createInstance, and shares them as a single
 * instance. getInstance refuses to return it before that call or when the property was unset, so
 * callers of the getters always get a non-null base.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The platform's addresses. All of them derive from one setting, the system property
 * "ralnevan.server" (for example "http://127.0.0.1:18080"), read at initialization.
 */
public final class ServerUrls {

    public static final String SERVER_PROPERTY = "ralnevan.server";

    private static ServerUrls instance = null;

    private final String baseUrl;
    private final Ralnevan.ServerMode serverMode;

    private ServerUrls(String baseUrl, Ralnevan.ServerMode serverMode) {
        this.baseUrl = baseUrl;
        this.serverMode = serverMode;
    }

    static ServerUrls createInstance(Ralnevan.ServerMode serverMode) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // Each call replaces the shared instance, even when the property is unset; a null base is
        // reported only later, by getInstance.
        instance = new ServerUrls(base, serverMode);
        return instance;
    }

    public static ServerUrls getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("ServerUrls is not initialized yet.");
        }
        if (instance.baseUrl == null) {
            throw new SDKException("The server is not set: system property " + SERVER_PROPERTY);
        }
        return instance;
    }

    /**
     * The JSON-RPC endpoint.
     */
    public String getApiUrl() {
        return baseUrl + "/api";
    }

    public String getWebUrl() {
        return baseUrl;
    }

    public String getSecureWebUrl() {
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Ralnevan.ServerMode getServerMode() {
        return serverMode;
    }

    public Ralnevan.ServerMode getEnvironment() {
        return serverMode;
    }
}
