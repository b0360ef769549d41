package com.ralnevan.android;

/**
 * Shows the SDK's native confirm dialogs. The region's implementation is installed at
 * initialization (JPConfirmDialogController for JP and KR).
 */
public abstract class DialogController {

    /**
     * Null until setInstance installs a controller. getInstance returns it unchecked, so a caller
     * may see null before initialization. A later setInstance replaces the earlier controller.
     */
    private static DialogController instance = null;

    public interface ConfirmCallback {
        void onConfirm();
    }

    public interface TwoButtonCallback {
        void onConfirm();

        void onCancel();
    }

    public static DialogController getInstance() {
        return instance;
    }

    public static void setInstance(DialogController controller) {
        instance = controller;
    }

    public abstract void showConfirm(String title, String message, String okLabel, ConfirmCallback callback);

    public abstract void showTwoButtonConfirm(String title, String message, String okLabel, String cancelLabel,
            TwoButtonCallback callback);
}
