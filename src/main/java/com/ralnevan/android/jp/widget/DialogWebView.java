package com.ralnevan.android.jp.widget;

import android.content.Context;

/**
 * The WebView of the SDK's web dialogs. It takes focus, so the page's text fields can be typed in.
 */
public class DialogWebView extends RalnevanWebView {

    public DialogWebView(Context context) {
        super(context);
        setFocusable(true);
        // Touch mode is needed too, or a tap on a text field cannot give it focus.
        setFocusableInTouchMode(true);
    }
}
