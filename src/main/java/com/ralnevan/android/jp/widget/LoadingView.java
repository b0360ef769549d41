package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner shown while a dialog's page loads.
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context) {
        super(context);
        // It spins with no progress value, since nothing here ever sets one.
        setIndeterminate(true);
    }
}
