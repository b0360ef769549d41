package com.obtarel.localnotificationmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
