package com.ralnevan.android.utils;

/**
 * Records the steps a purchase reaches ("NN:name") by order id, in the device's log, so a
 * purchase that stopped part way can be told by its last step.
 */
public final class PurchaseTracker {

    private PurchaseTracker() {
    }

    public static void track(String orderId, String step) {
        // One line per step, for example "order A1: 03:start".
        DebugLog.info("PurchaseTracker", "order " + orderId + ": " + step);
    }
}
