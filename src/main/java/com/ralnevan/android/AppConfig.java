package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The app's identity on the platform, as given at initialization.
 */
public final class AppConfig {

    private final SdkUtils sdk;

    private AppConfig(SdkUtils sdk) {
        this.sdk = sdk;
    }

    public static AppConfig getInstance() throws SDKException {
        // Checks initialization first, so an AppConfig is never built around an SdkUtils that does
        // not exist yet.
        SdkUtils.checkInitialized();
        return new AppConfig(SdkUtils.getInstance());
    }

    public String getAppId() {
        return sdk.getGameId();
    }
}
