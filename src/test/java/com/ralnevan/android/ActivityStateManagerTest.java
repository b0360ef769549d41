/*
 * Feeds lifecycle callbacks to an ActivityStateManager by hand for two activities. It checks the
 * on-screen flag, each activity's state, and the front-changed and all-destroyed events a listener
 * receives.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lifecycle rules the SDK's activity tracking rests on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStateManagerTest {

    @Test
    public void frontChangesScreenStateAndLastDestroy() {
        ActivityStateManager manager = ActivityStateManager.createInstance();
        final List<String> events = new ArrayList<>();
        manager.addListener(new ActivityStateManager.ActivityStateListenerAdapter() {
            @Override public void onFrontChanged(Activity activity) { events.add("front"); }
            @Override public void onAllDestroyed() { events.add("all destroyed"); }
        });
        Activity game = Robolectric.buildActivity(Activity.class).get();
        Activity dashboard = Robolectric.buildActivity(Activity.class).get();

        manager.onActivityCreated(game);
        manager.onActivityStarted(game);
        manager.onActivityResumed(game);
        // A second resume of the same activity. Counting the dashboard's resume below, three
        // resumes give only two front events.
        manager.onActivityResumed(game);
        assertTrue(manager.isAnyoneOnScreen());

        // Paused counts as off screen even though the game is still started, and its state becomes
        // PAUSED.
        manager.onActivityPaused(game);
        assertFalse(manager.isAnyoneOnScreen());
        assertEquals(ActivityStateManager.ActivityState.PAUSED, manager.getState(game));
        manager.onActivityCreated(dashboard);
        manager.onActivityStarted(dashboard);
        manager.onActivityResumed(dashboard);
        manager.onActivityPaused(dashboard);
        manager.onActivityStopped(dashboard);
        manager.onActivityDestroyed(dashboard);
        assertEquals(List.of("front", "front"), events);
        // A destroyed activity reports NULL, and destroying the dashboard while the game lives
        // raised no all-destroyed event.
        assertEquals(ActivityStateManager.ActivityState.NULL, manager.getState(dashboard));

        // Bringing the game back is a front change again, and all destroyed is reported only once
        // the game, the last activity, is destroyed.
        manager.onActivityResumed(game);
        manager.onActivityPaused(game);
        manager.onActivityStopped(game);
        manager.onActivityDestroyed(game);
        assertEquals(List.of("front", "front", "front", "all destroyed"), events);
    }
}
