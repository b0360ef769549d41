/*
 * Shows one- and two-button confirmation alerts on the current activity and reports the user's
 * choice to a callback. Each public method captures the current activity on the calling thread and
 * posts the dialog-building overload to that activity's UI thread. Both dialogs are
 * KeyAwareAlertDialog instances, which let SdkUtils see key events first, and neither closes on an
 * outside touch.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.DialogController;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.utils.DebugLog;

/**
 * This class is used to display a confirmation dialog.
 */
public final class JPConfirmDialogController extends DialogController {

    @Override
    public void showConfirm(final String title, final String message, final String okLabel, final ConfirmCallback callback) {
        // The activity is taken here, at call time, so the dialog appears on whichever activity
        // was current then.
        final Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showConfirm(activity, title, message, okLabel, callback);
            }
        };
        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // posts it.
        activity.runOnUiThread(runnable);
    }

    protected void showConfirm(Activity activity, String title, String message, String okLabel, final ConfirmCallback callback) {
        DebugLog.debug("JPConfirmDialogController", title + " : " + message);
        // Only the positive button is set; a null callback is logged rather than called.
        AlertDialog dialog = new KeyAwareAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog closes itself after the button's listener runs.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm();
                } else {
                    DebugLog.debug("JPConfirmDialogController", "Listener is not set.");
                }
            }
        });
        dialog.show();
    }

    public final class KeyAwareAlertDialog extends AlertDialog {

        public KeyAwareAlertDialog(Context context) {
            super(context);
        }

        /**
         * When SdkUtils.handleKeyEvent returns true the event counts as consumed and the dialog's
         * own key handling is skipped.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return SdkUtils.handleKeyEvent(event) || super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void showTwoButtonConfirm(final String title, final String message, final String okLabel, final String cancelLabel, final TwoButtonCallback callback) {
        final Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showTwoButtonConfirm(activity, title, message, okLabel, cancelLabel, callback);
            }
        };
        activity.runOnUiThread(runnable);
    }

    protected void showTwoButtonConfirm(Activity activity, String title, String message, String okLabel, String cancelLabel, final TwoButtonCallback callback) {
        DebugLog.debug("JPConfirmDialogController", title + " : " + message);
        AlertDialog dialog = new KeyAwareAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm();
                } else {
                    DebugLog.debug("JPConfirmDialogController", "Listener is not set.");
                }
            }
        });
        // Three paths report onCancel: this button, a cancel of the dialog such as the back key,
        // and a released search key below.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onCancel();
                } else {
                    DebugLog.debug("JPConfirmDialogController", "Listener is not set.");
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                } else {
                    DebugLog.debug("JPConfirmDialogController", "Listener is not set.");
                }
            }
        });
        // Acting on ACTION_UP only means one press reports onCancel once; dismiss does not fire
        // the cancel listener, so it is not reported twice. Returning false leaves other keys to
        // the default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    if (callback != null) {
                        callback.onCancel();
                    } else {
                        DebugLog.debug("JPConfirmDialogController", "Listener is not set.");
                    }
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        dialog.show();
    }
}
