package com.ralnevan.android.ad;

/**
 * An ad that is loaded first and shown once ready; a RalnevanAdListener hears how it goes.
 */
public interface RalnevanAd {

    /**
     * Why an ad could not be loaded. The ordinal is what Unity receives.
     */
    public enum ErrorCode {
        /** The request was not valid, such as an INVALID frame. */
        INVALID_REQUEST,
        /** The server had no ad for the frame. */
        NO_FILL,
        /** The ad page could not be reached. */
        NETWORK_ERROR,
        /** The SDK is not ready. */
        INTERNAL_ERROR
    }

    /**
     * The ad frame, sent to the server as its ordinal ("frame_id"). Unity passes the ordinal, so
     * INVALID stays first and frames count from 1.
     */
    public enum FrameId {
        /**
         * New frames go at the end. Inserting one would shift every later ordinal, and with it the
         * frame_id that Unity passes and the server receives.
         */
        INVALID, FRAME_1, FRAME_2, FRAME_3, FRAME_4, FRAME_5
    }

    /**
     * True only once the ad page has finished loading. loadAd and any failure set it back to
     * false.
     */
    public boolean isReady();

    public void loadAd();

    public void setAdListener(RalnevanAdListener listener);

    public void stopLoading();
}
