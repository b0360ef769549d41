/*
 * Mutable SDK switches; debug and offline modes start off, the others on.
 */
package com.ralnevan.android;

public final class ConfigFlags {
    public boolean debugMode = false;
    public boolean autoLogin = true;
    public boolean loggingEnabled = true;

    public boolean offlineMode = false;
}
