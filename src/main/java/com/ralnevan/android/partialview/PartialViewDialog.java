package com.ralnevan.android.partialview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ralnevan.android.ConfigFlags;
import com.ralnevan.android.jp.JPBaseDialog;
import com.ralnevan.android.jp.widget.BaseWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.DisplayUtils;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;

/**
 * Base of the web dialogs opened by {@link PartialViewController}. Each dialog knows the key its
 * callback is registered under in CallbackRegistry.
 */
public abstract class PartialViewDialog extends JPBaseDialog {

    private final int callbackKey;

    private PartialViewWebViewClient client;

    /**
     * @param context the Activity that owns the dialog.
     * @param callbackKey key of the callback in CallbackRegistry.
     * @throws SDKException when the SDK is not initialized.
     */
    public PartialViewDialog(Context context, int callbackKey) throws SDKException {
        super(context);
        this.callbackKey = callbackKey;
        // The context must be an Activity, or this cast throws ClassCastException. It is set
        // before initWebView, which builds the WebView on the owner activity.
        setOwnerActivity((Activity) context);
        initWebView();
    }

    public final int getCallbackKey() {
        return callbackKey;
    }

    /**
     * Builds the WebView and its client, and hands them over with setClient and setWebView.
     */
    protected abstract void initWebView() throws SDKException;

    /**
     * Either order works: whichever of setClient and setWebView runs second attaches the client to
     * the WebView.
     */
    protected void setClient(PartialViewWebViewClient client) {
        this.client = client;
        if (webView != null) {
            webView.setWebViewClient(client);
        }
    }

    protected void setWebView(WebView webView) {
        this.webView = webView;
        if (client != null) {
            webView.setWebViewClient(client);
        }
    }

    /**
     * Shows the dialog and loads the URL into it.
     */
    public void open(String url, ConfigFlags flags) {
        // flags must not be null, and initWebView must have set the client, or this method throws
        // NullPointerException.
        if (flags.loggingEnabled) {
            DebugLog.debug("PartialViewDialog", "open: " + url);
        }
        // Shown before loading, so the dialog's onCreate has laid out the WebView by the time the
        // page starts.
        show();
        client.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window shrinks above the soft keyboard, so the page's text fields stay in sight.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The size depends on whether the display fits the large layout.
        setupLayout(webView, DisplayUtils.fitsDisplayLayout() ? largeSize : smallSize);
        setCancelable(true);
    }

    /**
     * Client of a partial view. It closes the dialog on ngcore:///dismiss_window and shows the
     * loading view while a page loads; the other hooks do nothing here.
     */
    public abstract class PartialViewWebViewClient extends BaseWebViewClient {

        public PartialViewWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        protected void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            // The base handling runs first, so anything it does with the URL happens before the
            // dialog is cancelled.
            super.handleNgcoreUrl(view, url, params);

            if (url.startsWith("ngcore:///dismiss_window")) {
                // cancel rather than dismiss, so any cancel listener also runs.
                PartialViewDialog.this.cancel();
            }
        }

        /**
         * Reads the comma-separated ids of a query parameter: "user_list=1%2C2" gives ["1","2"].
         * Blank pieces are dropped, and a missing parameter gives an empty list.
         */
        protected ArrayList<String> parseIdList(String url, String key) {
            ArrayList<String> ids = new ArrayList<String>();
            String value = UrlUtils.parseQuery(url).getString(key);
            if (value != null) {
                for (String id : value.split(",")) {
                    // Pieces left empty or blank, as in "1,,2" or "1, ,2", are skipped, and kept
                    // ids lose their surrounding spaces.
                    if (id.trim().length() > 0) {
                        ids.add(id.trim());
                    }
                }
            }
            return ids;
        }

        @Override
        protected void onLoadingStarted() {
            setLoadingVisible(true);
        }

        @Override
        protected void onLoadingFinished() {
            setLoadingVisible(false);
        }
    }
}
