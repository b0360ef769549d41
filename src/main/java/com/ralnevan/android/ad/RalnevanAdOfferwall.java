package com.ralnevan.android.ad;

import android.app.Activity;
import android.graphics.Color;

/**
 * A full-screen list of offers. The page has its close link; back closes it too.
 */
public class RalnevanAdOfferwall extends RalnevanAdDialog {

    public RalnevanAdOfferwall(Activity activity) {
        // Opaque full-screen theme on white. isAdUrl matches this path as a suffix.
        super(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, Color.WHITE, "/_xpromo_show_offerwall");
    }
}
