package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.GameTest;

import org.junit.Test;

import standin.billing.PlayStoreBilling;

/** In-app billing, version 2, against the billing stand-in (the Play Store). */
public class BillingTest extends GameTest {

    @Test
    public void supportQueryAndCancelledPurchaseReachTheObserver() throws Exception {
        initialize();
        assertTrue(game.printed().contains("log RalnevanPurchaseObserver: onBillingSupported:true"));
        steps("call com.ralnevan.android.RalnevanSdk requestPurchase \"coin_100\" \"order-1\" \"100\"");
        assertTrue(game.printed().contains("opens outside: standin.billing.BUY_PAGE item:coin_100"));
        // Response code 1 for request 1 must be read as the user cancelling the coin_100 purchase.
        steps("broadcast com.android.vending.billing.RESPONSE_CODE {\"request_id:long\": 1, \"response_code\": 1}");
        assertTrue(game.printed().contains("log RalnevanPurchaseObserver: user canceled purchase:coin_100"));
    }

    @Test
    public void purchaseDataNeedsTheNonceTheSdkIssued() throws Exception {
        initialize();
        // Nonce 42 was never issued, so the data is refused and no state change is reported.
        steps("broadcast com.android.vending.billing.IN_APP_NOTIFY {\"notification_id\": \"notify-1\"}",
                stateChanged(42), "wait 50");
        assertTrue(game.printed().contains("log RalnevanSdk: Purchase data refused"));
        assertFalse(game.printed().contains("onPurchaseStateChange()"));
        steps(stateChanged(PlayStoreBilling.lastNonce()), "wait 100");
        assertTrue(game.printed().contains("onPurchaseStateChange() itemId: coin_100 CANCELED"));
        // The accepted order's notification id is then confirmed back to the store.
        assertTrue(game.printed().contains("CONFIRM_NOTIFICATIONS [notify-1]"));
        // A nonce is taken only once.
        steps(stateChanged(PlayStoreBilling.lastNonce()), "wait 100");
        // Splitting with limit -1 gives one more piece than there are matches. Two refusals, for
        // nonce 42 and for the reused nonce, make three pieces.
        assertEquals(2, game.printed().split("log RalnevanSdk: Purchase data refused", -1).length - 1);
    }

    /** The Play Store's broadcast of a cancelled order, with that nonce and the order's developer payload. */
    private static String stateChanged(long nonce) {
        // The signed data is a JSON string inside the broadcast's JSON, and developerPayload is
        // JSON inside that, hence three levels of escaping. purchaseState 1 is what the test
        // expects to see reported as CANCELED.
        return "broadcast com.android.vending.billing.PURCHASE_STATE_CHANGED {\"inapp_signed_data\": \"{\\\"nonce\\\":"
                + nonce + ",\\\"orders\\\":[{\\\"notificationId\\\":\\\"notify-1\\\",\\\"packageName\\\":\\\"p\\\","
                + "\\\"productId\\\":\\\"coin_100\\\",\\\"purchaseTime\\\":1,\\\"purchaseState\\\":1,"
                + "\\\"developerPayload\\\":\\\"{\\\\\\\"key\\\\\\\":\\\\\\\"order-1\\\\\\\",\\\\\\\"unitPrice\\\\\\\":\\\\\\\"100\\\\\\\"}\\\"}]}\","
                + " \"inapp_signature\": \"c2lnbmVk\"}";
    }
}
