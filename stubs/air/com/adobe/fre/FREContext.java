package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's FREContext (the AIR SDK is not available here): a native
 * extension's context. The runtime gives it the app's activity, reads its functions by name and
 * disposes it when the app is done with it.
 */
public abstract class FREContext {
    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    /** The runtime (here the AIR host example) gives the context the app's activity. */
    public void setActivity(Activity activity) {
        // AIR's own FREContext has no such setter.
        this.activity = activity;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
