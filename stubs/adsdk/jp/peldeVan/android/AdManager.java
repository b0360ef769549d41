package jp.peldeVan.android;

import android.app.Activity;

/**
 * Stand-in for the outside ad/LTV SDK's AdManager (the SDK is not available here): no ad service,
 * it prints the activity it is made with.
 */
public class AdManager {
    public AdManager(Activity activity) {
        System.out.println("new AdManager(" + activity.getClass().getSimpleName() + ")");
    }
}
