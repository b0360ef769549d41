/*
 * Gives callers one shared way to show a one-button alert: it forwards each alert to whichever
 * DialogController is installed, and throws SDKException while none is.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Shows alerts through the installed DialogController.
 */
public final class DialogManager {

    private static final DialogManager instance = new DialogManager();

    private DialogManager() {
    }

    public static DialogManager getInstance() {
        return instance;
    }

    /**
     * A one-button alert; the callback may be null.
     */
    public void showAlert(String title, String message, String okLabel, DialogController.ConfirmCallback callback)
            throws SDKException {
        // The check is needed because DialogController.getInstance returns null until a controller
        // has been installed.
        if (DialogController.getInstance() == null) {
            throw new SDKException("DialogController is not initialized yet.");
        }
        DialogController.getInstance().showConfirm(title, message, okLabel, callback);
    }
}
