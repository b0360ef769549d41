/*
 * Checks the SDK's start as a Unity game drives it. Initialize must complete the splash, and a
 * status check with no session must require sign-in. It also checks the market and region answers,
 * a recreated activity, and a second initialize.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.utils.CallbackRegistry;

import org.junit.Test;

/** The start: a Unity game initializes the SDK. */
public class StartTest extends GameTest {

    @Test
    public void initializeCompletesTheSplash() throws Exception {
        initialize();
        expect("addSplashListenerComplete ", 3000);
    }

    @Test
    public void checkLoginStatusWithoutSessionRequiresLogin() throws Exception {
        initialize();
        steps(PROXY + "CheckLoginStatus", "wait 50");
        expect("addLoginListenerRequied ", 0);
    }

    @Test
    public void marketAndRegion() throws Exception {
        // Without initialize(): registerTick and Initialize are sent here directly, and the two
        // queries must print returns 0 and then returns true.
        steps(PROXY + "registerTick", "wait 20");
        steps(PROXY + "Initialize 1 0 \"game-key\" \"game-secret\" \"100\"", "wait 20");
        steps(PROXY + "GetMarketCode", PROXY + "isKR", "wait 20");
        assertTrue(game.printed().contains("returns 0\nreturns true\n"));
    }

    @Test
    public void recreatedActivitySetsTheSdkUpAgain() throws Exception {
        initialize();
        steps("recreate", "wait 50");
        // After recreate, the SDK must point at the new top activity and track it as resumed.
        assertSame(game.topActivity(), Ralnevan.getCurrentActivity());
        assertEquals(ActivityStateManager.ActivityState.RESUMED,
                ActivityStateManager.getInstance().getState(game.topActivity()));
        expect("addLoginListenerRequied ", 0);
    }

    @Test
    public void secondInitializeKeepsListenersAndPendingCallbacks() throws Exception {
        initialize();
        // A callback left pending across the second initialize must still be there to pop by its
        // id, given as a string.
        int id = CallbackRegistry.getInstance().push("pending");
        initialize();
        NotificationCenter.notifyObservers(RalnevanDashboardObserver.DASHBOARD_OPEN);
        steps("wait 20");
        // Exactly once: zero would mean the listener was lost, and two that it was added again.
        assertEquals(1, heardTimes("OnDashboardOpen "));
        assertEquals("pending", CallbackRegistry.getInstance().pop(Integer.toString(id)));
    }
}
