/*
 * Builds a full-screen or popup ad as a Dialog whose only content is a WebView; subclasses choose
 * the theme, the background and the server path. loadAd builds the ad URL from the server base
 * URL, that path, the frame ordinal and an optional extra parameter, then hands it to an
 * AdWebViewClient. The client reports back through an anonymous Callback that writes this dialog's
 * ready flag and reads its listener, so isReady turns true only after the client sees the ad page
 * finish without an error. show and onStop tell the listener when the screen is presented and
 * dismissed.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.DialogManager;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.ad.web.AdWebViewClient;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.Localizer;
import com.ralnevan.android.utils.NetworkUtils;

/**
 * A full-screen ad: the ad page of a frame, loaded before the dialog is shown. The page closes
 * the dialog with ngcore:///dismiss_window.
 */
public abstract class RalnevanAdDialog extends Dialog implements RalnevanAd {

    private static final String TAG = "RalnevanAdDialog";

    /**
     * Name of the query parameter that carries the extra parameter to the ad page.
     */
    public static final String EXTRA_PARAM_NAME = "extra_param";

    /**
     * isAdUrl compares this against the end of each URL's path, so it decides which pages count as
     * the ad page rather than a link the user tapped.
     */
    private final String adPath;

    private final WebView webView;

    private final AdWebViewClient webViewClient;

    /**
     * Starts as INVALID, so loadAd reports INVALID_REQUEST until setFrameId has been called.
     */
    private FrameId frameId = FrameId.INVALID;

    private String extraParam;

    private RalnevanAdListener adListener;

    /**
     * Only loadAd, which resets it, and the client's setReady callback write this; it becomes true
     * when the ad page finishes loading without an error.
     */
    private boolean ready;

    /**
     * @param activity the Activity the ad is shown over.
     * @param theme theme of the dialog window.
     * @param backgroundColor background of the ad page.
     * @param adPath path of the ad page on the server, such as "/_xpromo_show_popup".
     */
    protected RalnevanAdDialog(Activity activity, int theme, int backgroundColor, String adPath) {
        super(activity, theme);
        setOwnerActivity(activity);
        this.adPath = adPath;

        webView = new RalnevanWebView(activity);
        webView.setBackgroundColor(backgroundColor);
        // The Callback is the client's only view of this dialog, so the ready state and the
        // listener stay here while the client only reacts to page events.
        webViewClient = new AdWebViewClient(webView, new AdWebViewClient.Callback() {

            @Override
            public final void setReady(boolean ready) {
                RalnevanAdDialog.this.ready = ready;
            }

            @Override
            public final void onLoadingStarted() {
                DebugLog.verbose(TAG, "loading");
            }

            @Override
            public final boolean isReady() {
                return RalnevanAdDialog.this.isReady();
            }

            @Override
            public final void onLoadFinished() {
                DebugLog.verbose(TAG, "loaded");
            }

            @Override
            public final RalnevanAdListener getAdListener() {
                return RalnevanAdDialog.this.adListener;
            }

            @Override
            public final RalnevanAd getAd() {
                return RalnevanAdDialog.this;
            }

            @Override
            public final boolean isAdUrl(String url) {
                return RalnevanAdDialog.this.isAdUrl(url);
            }

            // Replaces whatever the WebView shows with a local HTML error page built in place, so
            // no network is needed to show it.
            @Override
            public final void showNetworkErrorPage(WebView webView) {
                String html = NetworkUtils.buildHtmlPage(Localizer.localize("ネットワークエラー"),
                        Localizer.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"), true);
                webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public final void showNetworkErrorDialog(WebView webView) {
                // If DialogManager throws SDKException, the error is only logged and the page
                // keeps loading, because stopLoading is skipped.
                try {
                    DialogManager.getInstance().showAlert(Localizer.localize("ネットワークエラー"),
                            Localizer.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                            Localizer.localize("OK"), null);
                    webView.stopLoading();
                } catch (SDKException e) {
                    DebugLog.error(TAG, "Could not show network error dialog.");
                }
            }
        }) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This check must come before the call to super, because the base client swallows
                // every other ngcore: URL by returning true; cancel dismisses the dialog, which
                // leads to onStop and onDismissScreen.
                if (url.startsWith("ngcore:///dismiss_window")) {
                    RalnevanAdDialog.this.cancel();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    public FrameId getFrameId() {
        return frameId;
    }

    /**
     * @param extraParam passed to the ad page as the "extra_param" query parameter.
     */
    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Loads the ad page "<base URL><ad path>?frame_id=<ordinal>&extra_param=<extra>". An INVALID
     * frame is reported as INVALID_REQUEST, an SDK that is not initialized as INTERNAL_ERROR.
     */
    @Override
    public void loadAd() {
        // Cleared first so a page finished by an earlier load does not read as ready while the new
        // page loads or after a failure is reported below.
        ready = false;
        if (frameId == FrameId.INVALID) {
            DebugLog.error(TAG, "FrameId is not valid value.  Please call setFrameId() before loadAd().");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(this, ErrorCode.INVALID_REQUEST);
            }
            return;
        }
        try {
            // getBaseUrl throws SDKException when the SDK is not initialized. For example, base B,
            // path "/_xpromo_show_popup" and FRAME_2 give "B/_xpromo_show_popup?frame_id=2".
            Uri.Builder builder = Uri.parse(ServerUrls.getInstance().getBaseUrl() + adPath).buildUpon();
            builder.appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));
            // A null or empty extra parameter is left out of the query entirely rather than sent
            // as an empty value.
            if (extraParam != null && extraParam.length() > 0) {
                builder.appendQueryParameter(EXTRA_PARAM_NAME, extraParam);
            }
            // The outcome arrives later through the client's page callbacks (onReceiveAd or
            // onFailedToReceiveAd), not on return from this call.
            webViewClient.loadAdUrl(builder.build().toString());
        } catch (SDKException e) {
            DebugLog.error(TAG, "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void setAdListener(RalnevanAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void stopLoading() {
        // Only halts the WebView; the ready flag is left as it was.
        webViewClient.stopLoading();
    }

    @Override
    public void show() {
        // Recorded before super.show so that calling show on a dialog that is already showing does
        // not report onPresentScreen a second time.
        boolean wasShowing = isShowing();
        super.show();
        if (!wasShowing && adListener != null) {
            adListener.onPresentScreen(this);
        }
    }

    /**
     * Runs whenever the shown dialog goes away: the page's close link, back, or dismiss.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (adListener != null) {
            adListener.onDismissScreen(this);
        }
    }

    /**
     * Only the path suffix is checked, so the host and query are ignored. For example,
     * "B/_xpromo_show_popup?frame_id=1" has the path "/_xpromo_show_popup" and matches. A null
     * URL, or one with no path, gives false.
     */
    private boolean isAdUrl(String url) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.endsWith(adPath);
    }
}
