package com.ralnevan.android.ad;

/**
 * Hears what happens to a RalnevanAd.
 */
public interface RalnevanAdListener {

    /**
     * The ad page has loaded; the ad is ready.
     */
    public void onReceiveAd(RalnevanAd ad);

    /**
     * After this call the ad is not ready, whichever ErrorCode is given.
     */
    public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode error);

    /**
     * A full-screen ad was shown.
     */
    public void onPresentScreen(RalnevanAd ad);

    /**
     * A full-screen ad was closed.
     */
    public void onDismissScreen(RalnevanAd ad);

    /**
     * The user tapped an ad that opens outside the app.
     */
    public void onLeaveApplication(RalnevanAd ad);
}
