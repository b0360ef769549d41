/*
 * Drives the extension through AirHost. Each test starts with a context made by the "create" step
 * and ends with "dispose", and functions are called by name with plain values. The test checks
 * what the ad SDK classes printed, in call order. It also checks that disposing clears the static
 * manager holders, so the next context builds a fresh LtvManager. Calls with too few arguments
 * must return null and print nothing.
 */
package jp.peldeVan.android.ane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.AirHost;

import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.functions.AdManagerHolder;
import jp.peldeVan.android.ane.functions.LtvManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The extension's functions, called by name through the context AIR creates (the AIR host example). */
@RunWith(RobolectricTestRunner.class)
public class PeldeVanContextTest {
    private AirHost air;

    @Before
    public void createContext() throws Exception {
        air = new AirHost();
        air.start();
        air.step("create");
    }

    @After
    public void disposeContext() throws Exception {
        // Still pairs with a create in the first test, because that test makes a context again
        // before it ends.
        air.step("dispose");
    }

    @Test
    public void functionsReachTheOutsideSdkAndDisposeClearsTheManagers() throws Exception {
        assertNull(air.call("sendEvent", "level", "clear", "stage1", 3));
        assertNull(air.call("sendEventDetail", "purchase", "buy", "shop", "order-1", "gem", "Gem", 1.5, 2, "USD"));
        assertNull(air.call("sendUserInfo", "user-1", "a1", "a2", "a3", "a4", "a5"));
        assertNull(air.call("addLtvParam", "campaign", "spring"));
        assertNull(air.call("nullReturn"));
        assertNull(air.call("nullReturnAlt"));
        String printed = air.printed();
        // The AdManager and LtvManager constructor lines come after sendUserInfo and right before
        // addParam, so both were made by the addLtvParam call, not when the context was created.
        assertTrue(printed, printed.contains("AnalyticsManager.sendEvent(level, clear, stage1, 3)\n"
                + "AnalyticsManager.sendEvent(purchase, buy, shop, order-1, gem, Gem, 1.5, 2, USD)\n"
                + "AnalyticsManager.sendUserInfo(user-1, a1, a2, a3, a4, a5)\n"
                + "new AdManager(Activity)\nnew LtvManager(AdManager)\nLtvManager.addParam(campaign, spring)\n"));

        // Kept to compare against the manager built after the context is made again.
        LtvManager before = LtvManagerHolder.ltvManager;
        air.step("dispose");
        assertNull(AdManagerHolder.adManager);
        assertNull(LtvManagerHolder.ltvManager);
        air.step("create");
        air.call("addLtvParam", "campaign", "summer");
        assertNotSame(before, LtvManagerHolder.ltvManager);
    }

    @Test
    public void tooFewArgumentsReturnNullAndReachNothing() {
        assertNull(air.call("sendEvent", "level", "clear"));
        assertNull(air.call("addLtvParam", "campaign"));
        assertFalse(air.printed(), air.printed().contains("AnalyticsManager") || air.printed().contains("addParam"));
    }
}
