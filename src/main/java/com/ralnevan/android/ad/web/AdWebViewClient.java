/*
 * Drives an ad WebView and turns its page events into ad state and listener calls. The owner's
 * Callback stores the ready flag, supplies the listener and the ad, and decides which URLs are the
 * ad page; this client keeps only the failed flag. After loadAdUrl, the start of the ad URL clears
 * failed, and either kind of error sets it and clears ready. The finish of the ad URL marks the ad
 * ready and calls onReceiveAd only if no error came in between. Navigations to other URLs open
 * outside the app and are reported as onLeaveApplication.
 */
package com.ralnevan.android.ad.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.utils.DebugLog;

/**
 * Client of an ad's WebView. A finished load of the ad URL makes the ad ready; a failed one
 * shows the network error page. Any other URL is an ad the user tapped, and opens outside the
 * app.
 */
public class AdWebViewClient extends WebViewClient {

    private static final String TAG = "AdWebViewClient";

    /**
     * The ad that owns the WebView.
     */
    public interface Callback {
        public void setReady(boolean ready);

        public void onLoadingStarted();

        public boolean isReady();

        public void onLoadFinished();

        /**
         * @return the listener to tell, or null.
         */
        public RalnevanAdListener getAdListener();

        public RalnevanAd getAd();

        public boolean isAdUrl(String url);

        public void showNetworkErrorPage(WebView webView);

        public void showNetworkErrorDialog(WebView webView);
    }

    private final WebView webView;

    private final Callback callback;

    /**
     * Set when the ad page fails, so its finish does not count as a received ad.
     */
    private boolean failed;

    public AdWebViewClient(WebView webView, Callback callback) {
        this.webView = webView;
        this.callback = callback;
    }

    public void loadAdUrl(String url) {
        DebugLog.debug(TAG, "loading ad: " + url);
        webView.loadUrl(url);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the ad page itself.
        if (callback.isAdUrl(url)) {
            return false;
        }
        // Other ngcore: commands are dropped here; the dialog's subclass handles dismiss_window
        // before it reaches this check.
        if (url.startsWith("ngcore:")) {
            DebugLog.debug(TAG, "ignored: " + url);
            return true;
        }
        // The network is checked only once the ad is ready, so a link tapped while offline shows a
        // dialog and the app is not left.
        if (callback.isReady() && !isNetworkAvailable(view.getContext())) {
            callback.showNetworkErrorDialog(view);
            return true;
        }
        // Returning true keeps the WebView on the ad page while the link opens through the proxy
        // activity.
        RalnevanProxyActivity.out(url, view.getContext());
        RalnevanAdListener listener = callback.getAdListener();
        if (listener != null) {
            listener.onLeaveApplication(callback.getAd());
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only the start of the ad URL clears failed, so the error page loaded after a failure
        // does not undo it.
        if (callback.isAdUrl(url)) {
            failed = false;
        }
        callback.onLoadingStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // An error can arrive before the finish of the same load. When onReceivedError ran first,
        // failed is true and the finish reports nothing.
        if (callback.isAdUrl(url) && !failed) {
            callback.setReady(true);
            RalnevanAdListener listener = callback.getAdListener();
            if (listener != null) {
                listener.onReceiveAd(callback.getAd());
            }
        }
        // Runs for every page, including the error page, whether or not the ad became ready.
        callback.onLoadFinished();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DebugLog.warn(TAG, "onReceivedError " + errorCode + ":" + description + ":" + failingUrl);
        // Any load error marks the failure, drops ready, swaps in the error page and reports
        // NETWORK_ERROR.
        failed = true;
        callback.setReady(false);
        callback.showNetworkErrorPage(view);
        RalnevanAdListener listener = callback.getAdListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * An HTTP error on the ad page means the server has no ad to show.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only main-frame HTTP errors of the ad URL count as NO_FILL; errors of images or scripts
        // inside the page are ignored.
        if (request.isForMainFrame() && callback.isAdUrl(request.getUrl().toString())) {
            DebugLog.warn(TAG, "HTTP " + errorResponse.getStatusCode() + " for " + request.getUrl());
            failed = true;
            callback.setReady(false);
            RalnevanAdListener listener = callback.getAdListener();
            if (listener != null) {
                listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NO_FILL);
            }
        }
    }

    /**
     * Gives false when there is no ConnectivityManager, no active network, or an active network
     * that is not connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
