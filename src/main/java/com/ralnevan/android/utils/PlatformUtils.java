package com.ralnevan.android.utils;

import com.ralnevan.android.SdkUtils;

public final class PlatformUtils {

    /**
     * The SDK's target with the OS, sent as the analytics "sdk_type": "unity_android" for the Unity
     * SDK, "native_android" for a native one.
     */
    public static String getTargetWithOs() {
        // Any SDK that is not reported as native counts as Unity.
        return (SdkUtils.isNativeSdk() ? "native" : "unity") + "_android";
    }
}
