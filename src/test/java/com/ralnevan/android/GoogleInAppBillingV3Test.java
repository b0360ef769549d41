/*
 * Drives version 3 billing two ways and checks what the game prints: through the game script, and
 * through a GoogleInAppBillingV3Activity that Robolectric builds directly. The first test opens
 * the store's buy page and backs out of it. The second makes sending the buy intent fail and reads
 * the controller's logged error.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** In-app billing, version 3: the controller and the activity that fires the buy intent. */
public class GoogleInAppBillingV3Test extends GameTest {

    @Test
    public void buyIntentIsFiredTrackedAndItsResultHandedBack() throws Exception {
        initialize();
        // The order id given here, order-1, is the one the tracker's log line must name.
        steps("buy coin_100 order-1");
        assertTrue(game.printed().contains("log PurchaseTracker: order order-1: 03:invokeIAB\n"
                + "opens outside: standin.billing.BUY_PAGE item:coin_100"));
        // Leaving the buy page without buying must reach the game as a cancellation and close the
        // activity.
        steps("back");
        assertTrue(game.printed().contains("game hears: purchase cancelled\nactivity closes: GoogleInAppBillingV3Activity"));
    }

    @Test
    public void buyIntentThatCannotBeSentGivesError1004() throws Exception {
        initialize();
        GoogleInAppBillingV3Controller.getInstance();
        Intent intent = new Intent().putExtra("mbgaOrderId", "order-2").putExtra("BUY_INTENT",
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        ActivityController<GoogleInAppBillingV3Activity> activity = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, intent);
        // Robolectric's shadow then throws IntentSender.SendIntentException from
        // startIntentSenderForResult, so setup() below hits the send failure instead of opening
        // the page.
        shadowOf(activity.get()).setThrowIntentSenderException(true);
        activity.setup();
        assertTrue(game.printed().contains("log GoogleInAppBillingV3Controller: Purchase error -1004: Failed to send intent."));
    }
}
