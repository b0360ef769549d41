package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The nonce and developer payload rules of purchase data. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSecurityTest {

    private static String data(long nonce, String payload) {
        return "{\"nonce\":" + nonce + ",\"orders\":[{\"packageName\":\"p\",\"productId\":\"coin_100\",\"purchaseTime\":1,"
                + "\"purchaseState\":0" + (payload == null ? "" : ",\"developerPayload\":" + payload) + "}]}";
    }

    @Test
    public void onlyAnIssuedNonceIsTakenAndOnlyOnce() {
        long nonce = PurchaseSecurity.takeNonce();
        assertNull(PurchaseSecurity.verifyPurchases(data(42, null), ""));
        assertEquals(1, PurchaseSecurity.verifyPurchases(data(nonce, null), "").size());
        assertNull(PurchaseSecurity.verifyPurchases(data(nonce, null), ""));
        assertNotNull(PurchaseSecurity.parsePurchases(data(42, null)));
    }

    @Test
    public void developerPayloadGivesKeyAndUnitPriceAndMayBeMissing() {
        PurchaseSecurity.Purchase purchase = PurchaseSecurity.parsePurchases(
                data(42, "\"{\\\"key\\\":\\\"order-1\\\",\\\"unitPrice\\\":\\\"100\\\"}\"")).get(0);
        assertEquals("order-1", purchase.key);
        assertEquals("100", purchase.unitPrice);
        assertEquals("", PurchaseSecurity.parsePurchases(data(42, null)).get(0).key);
    }
}
