package com.ralnevan.android.ad;

import android.app.Activity;
import android.graphics.Color;

/**
 * A popup ad over the game. The page, on a transparent background, draws the popup and its close
 * link.
 */
public class RalnevanAdPopupDialog extends RalnevanAdDialog {

    public RalnevanAdPopupDialog(Activity activity) {
        // The translucent theme and transparent page background leave the game visible around the
        // popup.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar, Color.TRANSPARENT, "/_xpromo_show_popup");
    }
}
