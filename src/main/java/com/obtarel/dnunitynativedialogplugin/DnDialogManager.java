/*
 * Shows native Android alert dialogs for Unity and tells the Unity object "DnNativeDialogManager"
 * which button was pressed, as an OnClickN message that carries the dialog id. The static entry
 * points delegate to one lazily created instance. Its counter hands out ids, and its map keeps
 * each shown dialog until it is clicked, cancelled or closed. Opening returns the id at once,
 * before the dialog exists, because the map entry is only added later on the UI thread. CloseAlert
 * later looks the dialog up in that map by the same id.
 */
package com.obtarel.dnunitynativedialogplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

public class DnDialogManager {
    private static DnDialogManager sInstance = null; // Singleton
    /**
     * Incremented before use, so the first id handed out is 1; it is changed on the caller's
     * thread, not the UI thread.
     */
    private int mId = 0; // Dialog id counter
    /**
     * Every put, get and remove happens inside UI-thread callbacks, so the map's updates never
     * overlap.
     */
    private SparseArray<AlertDialog> mDialogs = new SparseArray<AlertDialog>(); // Open dialogs by id

    private DnDialogManager(){}

    // Lazily created instance
    public static DnDialogManager getInstance() {
        if (sInstance == null) {
            sInstance = new DnDialogManager();
        }
        return sInstance;
    }

    /**
     * Static form so Unity can call it without an instance; the returned id is the one later click
     * messages carry.
     */
    public static int OpenAlert(final String title, final String message, final String[] labels, final boolean cancelable)
    {
        return getInstance().OpenAlertDialog(title, message, labels, cancelable);
    }

    // Builds and shows the dialog on the UI thread; button clicks are reported to Unity with the dialog id
    public int OpenAlertDialog(final String title, final String message, final String[] labels, final boolean cancelable)
    {
        // The id is reserved here, on the calling thread, so it can be returned before the dialog
        // is built.
        mId += 1;
        final int id = mId;

        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);


                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);

                // Buttons by label count: 1 label gives a positive button (OnClick0); 2 give
                // positive and negative (OnClick0, OnClick1); 3 add a neutral one between them
                // (OnClick0 to OnClick2); 4 or more show only the first and the last label, and
                // the last reports its own index, e.g. OnClick3 for 4 labels.
                if (labels.length >= 1)
                    alertDialogBuilder.setPositiveButton(labels[0], new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.d("Unity Native","id:"+id);
                            UnityPlayer.UnitySendMessage("DnNativeDialogManager", "OnClick0", String.valueOf(id));
                            // A button click closes the dialog by itself, so only the map entry
                            // needs dropping.
                            mDialogs.remove(id);
                        }
                    });

                if (labels.length == 3)
                    alertDialogBuilder.setNeutralButton(labels[1], new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.d("Unity Native","id:"+id);
                            UnityPlayer.UnitySendMessage("DnNativeDialogManager", "OnClick1", String.valueOf(id));
                            mDialogs.remove(id);
                        }
                    });

                if (labels.length >= 2)
                {
                    // The last label's index becomes the method suffix, so Unity can tell which
                    // label was pressed.
                    final int buttonIndex = labels.length - 1;
                    alertDialogBuilder.setNegativeButton(labels[buttonIndex], new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.d("Unity Native","id:"+id);
                            UnityPlayer.UnitySendMessage("DnNativeDialogManager", "OnClick" + buttonIndex, String.valueOf(id));
                            mDialogs.remove(id);
                        }
                    });
                }

                alertDialogBuilder.setCancelable(cancelable);
                // Back or a tap outside reports the last button, as if it was tapped
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no labels nothing is sent, but the map entry is still removed.
                        if (labels.length >= 1)
                            UnityPlayer.UnitySendMessage("DnNativeDialogManager", "OnClick" + (labels.length - 1), String.valueOf(id));
                        mDialogs.remove(id);
                    }
                });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // Stored after show so that CloseAlertDialog can dismiss it; a close that runs
                // before this point finds nothing and does nothing.
                mDialogs.put(id, alertDialog);
            }
        } );

        return id;
    }

    public static void CloseAlert(int id)
    {
        getInstance().CloseAlertDialog(id);
    }

    // Runs on the UI thread, after the OpenAlert task that stores the dialog
    public void CloseAlertDialog(final int id)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = mDialogs.get(id);
                // Null when the id was never shown or was already clicked, cancelled or closed, so
                // closing twice does nothing the second time.
                if (dialog != null)
                {
                    dialog.dismiss();
                    mDialogs.remove(id);
                }
            }
        } );
    }
}
