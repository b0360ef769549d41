/*
 * Displays an ad icon list in a WebView that fills this RelativeLayout. loadAd builds a URL from
 * the server base URL with the path /_xpromo_show_iconlist and the frame id's ordinal, then hands
 * it to an AdWebViewClient. The client reports back through a callback that sets ready and loading
 * and reads the wrapped listener. While the view is attached to a window it listens to
 * ActivityStateManager lifecycle events for its owner activity, pausing and resuming the WebView
 * and reloading the ad page on resume. The owner activity is held weakly and refreshed from the
 * primary activity on each draw.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.ad.web.AdWebViewClient;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.Localizer;
import com.ralnevan.android.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class RalnevanAdIconListView extends RelativeLayout implements RalnevanAd {

    /**
     * Assigned once in setupWebView. The lifecycle listener still checks it for null before use.
     */
    WebView webView;
    /**
     * Set true by loadAd, by the client's onLoadingStarted and by reloads on resume. Only
     * stopLoading sets it false.
     */
    boolean loading;

    /**
     * Icon height in density-independent pixels; getHeightPixels converts it to pixels.
     */
    private static int iconSize = 48;

    /**
     * Written by the AdWebViewClient callback and reset to false by each loadAd.
     */
    private boolean ready;

    private AdWebViewClient webViewClient;

    /**
     * A weak reference, so the view does not keep the activity reachable; getActivity returns null
     * once the activity is collected.
     */
    private WeakReference<Activity> activityRef;

    private RalnevanAdListener adListener;

    /**
     * Must be something other than INVALID before loadAd is called. Three of the four constructors
     * start with INVALID.
     */
    private FrameId frameId;

    /**
     * Set by loadAd. While true, the next onReceiveAd or onFailedToReceiveAd is passed on to the listener;
     * it is cleared once one of them has been passed on.
     */
    private boolean loadRequested;

    /**
     * Created lazily on attach; unregisterLifecycle removes it and sets it back to null.
     */
    private ActivityStateManager.ActivityStateListener lifecycleCallback;

    /**
     * Treats null like a data: HTML URL, so a WebView with no page is handled by the step-back
     * branch in onResumed.
     */
    static boolean isDataHtmlUrl(String url) {
        if (url == null) {
            // same as blank
            return true;
        } else {
            return url.startsWith("data:text/html;");
        }
    }

    public static int getHeightPixels(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Example: at density 2.0, 48 * 2.0 + 0.5 = 96.5, which is cut to 96. The added 0.5 rounds
        // to the nearest pixel.
        return (int)(iconSize * displayMetrics.density + 0.5f);
    }

    public RalnevanAdIconListView(Context context) {
        super(context);
        setupWebView(context);
        // Starts with no usable frame id, so loadAd throws until setFrameId is called.
        setFrameId(FrameId.INVALID);
        resolveActivity(context);
    }

    public RalnevanAdIconListView(Context context, FrameId frameId) {
        super(context);
        setupWebView(context);
        setFrameId(frameId);
        resolveActivity(context);
    }

    public RalnevanAdIconListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView(context);
        setFrameId(FrameId.INVALID);
        resolveActivity(context);
    }

    public RalnevanAdIconListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView(context);
        setFrameId(FrameId.INVALID);
        resolveActivity(context);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAd() {
        // Set first so that a failure reported during this call still gets through the wrapper
        // listener.
        loadRequested = true;
        try {
            LoginController.getInstance().showLoginDialog();
            switch (frameId) {
                case INVALID:
                    // This exception is not caught here. It reaches the caller, and loading and
                    // ready are left unchanged.
                    throw new IllegalArgumentException(
                            "FrameId is not valid value.  " +
                                    "Please call RalnevanAdIconListView.setFrameId() or RalnevanAdRequest.setFrameId() before RalnevanAdIconListView.loadAd().");
                default:
                    Uri.Builder builder = Uri.parse(ServerUrls.getInstance().getBaseUrl()).buildUpon();
                    builder.path("/_xpromo_show_iconlist").appendQueryParameter(
                            "frame_id", String.valueOf(frameId.ordinal()));
                    webViewClient.loadAdUrl(builder.build().toString());
                    break;
            }
        } catch (SDKException e) {
            // Any SDKException from the login, server-URL or load calls above is reported to the
            // listener as INTERNAL_ERROR.
            DebugLog.error("RalnevanAdIconListView", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(this, RalnevanAd.ErrorCode.INTERNAL_ERROR);
            }
        }
        // Reached both after a started load and after an SDKException, so in either case the view
        // is marked loading and not ready until the client calls setReady.
        loading = true;
        ready = false;
    }

    @Override
    public void setAdListener(final RalnevanAdListener adListener) {
        // Passing null removes the listener; a non-null listener is wrapped.
        if (adListener == null) {
            this.adListener = null;
        } else {
            // The wrapper forwards all five events, but forwards onReceiveAd and
            // onFailedToReceiveAd only once per loadAd. The first of them clears loadRequested, so
            // a later result, such as one from a reload on resume, reaches the listener only after
            // another loadAd.
            this.adListener = new RalnevanAdListener() {

                private final RalnevanAdListener listener = adListener;

                @Override
                public final void onDismissScreen(RalnevanAd ad) {
                    this.listener.onDismissScreen(ad);
                }

                @Override
                public final void onFailedToReceiveAd(RalnevanAd ad, ErrorCode error) {
                    if (loadRequested) {
                        this.listener.onFailedToReceiveAd(ad, error);
                        loadRequested = false;
                    }
                }

                @Override
                public final void onLeaveApplication(RalnevanAd ad) {
                    this.listener.onLeaveApplication(ad);
                }

                @Override
                public final void onPresentScreen(RalnevanAd ad) {
                    this.listener.onPresentScreen(ad);
                }

                @Override
                public final void onReceiveAd(RalnevanAd ad) {
                    if (loadRequested) {
                        this.listener.onReceiveAd(ad);
                        loadRequested = false;
                    }
                }
            };
        }
    }

    @Override
    public void stopLoading() {
        // Stops only the client's load and the loading flag; ready keeps its value.
        this.webViewClient.stopLoading();
        loading = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // update activity if the owner activity changed
        try {
            // Any exception from this lookup is ignored, so drawing always continues.
            Activity newActivity = ActivityStateManager.getInstance().getPrimaryActivity();
            if (this.getActivity() != newActivity) {
                this.setActivity(newActivity);
            }
        } catch (Exception e) {
            // nothing to do here.
        }
        super.onDraw(canvas);
    }

    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    public FrameId getFrameId() {
        return this.frameId;
    }

    private void resolveActivity(Context context) {
        if (context == null) {
            setActivity(null);
        } else {
            Activity activity = null;
            try {
                // A context that is not an Activity fails the cast and leaves the activity null;
                // onDraw can replace it later with the primary activity.
                activity = (Activity)context;
            } catch (ClassCastException e) {
            }
            setActivity(activity);
        }
    }

    private void setActivity(Activity activity) {
        DebugLog.verbose("RalnevanAdIconListView", "updated parent activity:" + activity);
        // A new WeakReference is made every time, even for null, so activityRef is never null
        // after construction.
        this.activityRef = new WeakReference<Activity>(activity);
    }

    final Activity getActivity() {
        return this.activityRef.get();
    }

    private void setupWebView(Context context) {
        WebView webView = new RalnevanWebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The software layer is needed for the transparent background to draw correctly on
            // some devices.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The callback lets the client read and update this view's state: ready, loading, the
        // wrapped listener from setAdListener, and which URLs count as ad pages.
        AdWebViewClient webViewClient = new AdWebViewClient(webView, new AdWebViewClient.Callback() {

            @Override
            public final void setReady(boolean ready) {
                RalnevanAdIconListView.this.ready = ready;
            }

            @Override
            public final void onLoadingStarted() {
                RalnevanAdIconListView.this.loading = true;
            }

            @Override
            public final boolean isReady() {
                return RalnevanAdIconListView.this.isReady();
            }

            @Override
            public final void onLoadFinished() {
                // nothing to do
            }

            @Override
            public final RalnevanAdListener getAdListener() {
                return RalnevanAdIconListView.this.adListener;
            }

            @Override
            public final RalnevanAd getAd() {
                return RalnevanAdIconListView.this;
            }

            @Override
            public final boolean isAdUrl(String url) {
                // Only URLs whose path is exactly /_xpromo_show_iconlist count as ad pages; query
                // parameters are not compared.
                return RalnevanAdIconListView.isIconListUrl(url);
            }

            @Override
            public final void showNetworkErrorPage(WebView webView) {
                String body = Localizer.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                String networkErrorString = Localizer.localize("ネットワークエラー");
                // Replaces the ad with a localized error page built by NetworkUtils, without
                // showing a dialog.
                webView.loadData(NetworkUtils.buildHtmlPage(networkErrorString, body, false), "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public final void showNetworkErrorDialog(WebView webView) {
                // Any failure while showing the dialog is only logged, and stopLoading is skipped
                // in that case as well.
                try {
                    String networkErrorString = Localizer.localize("ネットワークエラー");
                    String body = Localizer.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                    String ok = Localizer.localize("OK");
                    DialogManager.getInstance().showAlert(networkErrorString, body, ok, null);
                    webView.stopLoading();
                } catch (Exception e) {
                    DebugLog.error("RalnevanAdIconListView", "Could not show network error dialog.");
                }
            }
        });
        webView.setWebViewClient(webViewClient);

        webView.setVerticalScrollbarOverlay(true);
        webView.setVerticalScrollBarEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // FILL_PARENT in both directions makes the WebView cover the whole layout.
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        webViewParams.setMargins(0, 0, 0, 0);
        addView(webView, webViewParams);

        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    private static boolean isIconListUrl(String url) {
        boolean result = false;
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                result = "/_xpromo_show_iconlist".equals(uri.getPath());
            }
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // register for lifecycle events to reload ads.
            if (lifecycleCallback == null) {
                lifecycleCallback = new ActivityStateManager.ActivityStateListenerAdapter() {

                    @Override
                    public final void onResumed(Activity activity) {
                        // Events for other activities are ignored. A collected owner makes
                        // getActivity return null, which matches no activity.
                        if ((RalnevanAdIconListView.this.webView != null)
                                && (activity == RalnevanAdIconListView.this.getActivity())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                RalnevanAdIconListView.this.webView.onResume();
                            }
                            WebView webView = RalnevanAdIconListView.this.webView;
                            if (webView != null) {
                                DebugLog.verbose("RalnevanAdIconListView", "reloading ad:"
                                        + webView.getUrl());
                                // When the current page is data HTML, the WebView steps back over
                                // it and over every data-HTML entry directly before it. Example:
                                // history [ad, data, data] with current index 2. At i=1 entry 1 is
                                // data, so index becomes 2; at i=2 entry 0 is the ad, so the loop
                                // stops. goBackOrForward(-2) then returns to the ad.
                                if (isDataHtmlUrl(webView.getUrl())) {
                                    WebBackForwardList history = webView.copyBackForwardList();
                                    int currentIndex = history.getCurrentIndex();
                                    int index = 1;
                                    for (int i = 1; i <= currentIndex; i++) {
                                        WebHistoryItem item = history.getItemAtIndex(currentIndex
                                                - i);
                                        if ((item == null)
                                                || !isDataHtmlUrl(item.getUrl())) {
                                            break;
                                        }
                                        index++;
                                    }
                                    DebugLog.verbose("RalnevanAdIconListView", "goBackOrForward(-"
                                            + index + ")");
                                    webView.goBackOrForward(-index);
                                    RalnevanAdIconListView.this.loading = true;
                                } else if (isIconListUrl(webView.getUrl())) {
                                    DebugLog.verbose("RalnevanAdIconListView", "reloading...");
                                    webView.reload();
                                    RalnevanAdIconListView.this.loading = true;
                                } else {
                                    DebugLog.verbose("RalnevanAdIconListView", "dont reload.");
                                }
                            }
                        }
                    }

                    @Override
                    public final void onPaused(Activity activity) {
                        if ((RalnevanAdIconListView.this.webView != null)
                                && (activity == RalnevanAdIconListView.this.getActivity())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                RalnevanAdIconListView.this.webView.onPause();
                            }
                        }
                    }

                    @Override
                    public final void onDestroyed(Activity activity) {
                        if ((RalnevanAdIconListView.this.webView != null)
                                && (activity == RalnevanAdIconListView.this.getActivity())) {
                            // When the owner activity is destroyed, the listener removes itself
                            // even if the view is still attached.
                            unregisterLifecycle();
                        }
                    }

                };
            }
            // Without an ActivityStateManager instance no events are received. The listener object
            // is kept and registered again on a later attach.
            if (ActivityStateManager.hasInstance()) {
                ActivityStateManager.getInstance().addListener(lifecycleCallback);
            }
        } catch (IllegalStateException e) {
            DebugLog.info("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unregisterLifecycle();
    }

    /**
     * Can be called more than once, since after the first call the callback is null and nothing
     * happens. The field is cleared even when no manager instance exists.
     */
    final void unregisterLifecycle() {
        try {
            if (this.lifecycleCallback != null) {
                if (ActivityStateManager.hasInstance()) {
                    ActivityStateManager.getInstance().removeListener(lifecycleCallback);
                }
                this.lifecycleCallback = null;
            }
        } catch (IllegalStateException e) {
            DebugLog.info("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
        }
    }
}
