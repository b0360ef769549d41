/*
 * Base activity that registers itself with ActivityStateManager as the override activity while it
 * is resumed, clears that on pause, and reports each resume to AnalyticsManager. Each of the two
 * singletons is skipped with only a log or nothing when it has no instance.
 */
package com.ralnevan.android.activity;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.analytics.AnalyticsManager;
import com.ralnevan.android.utils.DebugLog;

public class RalnevanUiActivity extends Activity {

    @Override
    protected void onResume() {
        DebugLog.debug("RalnevanUiActivity", "onResume()");
        super.onResume();

        if (ActivityStateManager.getInstance() == null) {
            DebugLog.warn("RalnevanUiActivity", "Ralnevan system is not initialized.");
        } else {
            ActivityStateManager.getInstance().setOverrideActivity(this);
        }
        
    	if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().onResume();
        }
    }

    @Override
    protected void onPause() {
        DebugLog.debug("RalnevanUiActivity", "onPause()");
        super.onPause();

        if (ActivityStateManager.getInstance() == null) {
            DebugLog.warn("RalnevanUiActivity", "Ralnevan system is not initialized.");
            return;
        }
        // Clearing on pause keeps the override from pointing at this activity after it leaves the
        // foreground.
        ActivityStateManager.getInstance().setOverrideActivity(null);
    }
}
