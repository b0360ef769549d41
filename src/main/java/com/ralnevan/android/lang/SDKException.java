package com.ralnevan.android.lang;

/**
 * Thrown when the SDK cannot serve a call: it is not initialized yet, a singleton it needs is
 * missing, or the credentials are invalid. Callers turn it into RALNEVAN_NOT_INITIALIZED.
 */
public class SDKException extends Exception {

    /**
     * The message is the only detail carried; no cause is attached.
     */
    public SDKException(String message) {
        super(message);
    }
}
