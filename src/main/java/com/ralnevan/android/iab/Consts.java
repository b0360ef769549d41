package com.ralnevan.android.iab;

/**
 * Codes of the Play Store's billing protocol. Both travel as ordinals, so the order of the
 * constants is the protocol's.
 */
public final class Consts {

    /**
     * Constants are matched to the protocol by position. Adding, removing or moving one shifts
     * every later ordinal, so a received code would map to the wrong name.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * The code of that ordinal; one out of range is RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * The state of that ordinal; one out of range is CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            return (index >= 0 && index < values.length) ? values[index] : CANCELED;
        }
    }

    private Consts() {
    }
}
