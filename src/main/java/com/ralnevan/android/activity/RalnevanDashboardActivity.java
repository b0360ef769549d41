/*
 * Opens a web page over the app's current activity and reports back when it closes. open keeps the
 * caller's receiver under its response id, registers it with the local broadcast manager for the
 * result action, and starts this activity with the URL and id as extras. onCreate loads the URL in
 * a web view. A finish, from the page's dismiss link or from the back key on the first page, leads
 * onDestroy to broadcast the id and unregister that receiver.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.jp.widget.BaseWebViewClient;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.utils.DebugLog;

import java.util.HashMap;

/**
 * Shows a platform page full screen. Opening and closing are posted to the dashboard observers,
 * and closing is broadcast with the response id the opener gave, to the receiver it gave.
 */
public class RalnevanDashboardActivity extends RalnevanUiActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_RESPONSE_ID = "response_id";

    /**
     * Receivers waiting for the dashboard of each response id to close.
     */
    private static HashMap<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    private WebView webView;

    /**
     * This is the action of the close broadcast, built from this class's canonical name so it
     * belongs to this activity alone.
     */
    public static String getResultAction() {
        return RalnevanDashboardActivity.class.getCanonicalName() + ".Result";
    }

    /**
     * Opens the URL over the current activity; the receiver hears the close with "response_id".
     */
    public static void open(String responseId, String url, BroadcastReceiver receiver) throws SDKException {
        // A current activity is needed to start from, so a missing state manager or activity is
        // reported as not initialized.
        if (!ActivityStateManager.hasInstance() || ActivityStateManager.getInstance().getCurrentActivity() == null) {
            throw new SDKException("Ralnevan is not initialized yet.");
        }
        Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
        // The receiver is kept so onDestroy can unregister it by id. It is registered for the
        // action rather than for the id, so every receiver still registered hears each close and
        // must compare response_id with its own.
        receivers.put(responseId, receiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver,
                new IntentFilter(getResultAction()));

        Intent intent = new Intent(activity, RalnevanDashboardActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_RESPONSE_ID, responseId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new RalnevanWebView(this);
        setContentView(webView);
        // If building the client fails, nothing is loaded and the activity finishes. The open
        // notice below is still posted.
        try {
            DashboardWebViewClient client = new DashboardWebViewClient(webView);
            webView.setWebViewClient(client);
            client.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        } catch (SDKException e) {
            DebugLog.warn("RalnevanDashboardActivity", "Ralnevan system is not initialized.", e);
            finish();
        }
        NotificationCenter.notifyObservers(RalnevanDashboardObserver.DASHBOARD_OPEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page's history first; only on the first page does it fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy without finishing, as for a configuration change, returns early, so the opener
        // hears only the real close.
        if (!isFinishing()) {
            return;
        }
        String responseId = getIntent().getStringExtra(EXTRA_RESPONSE_ID);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent result = new Intent(getResultAction());
        result.putExtra(EXTRA_RESPONSE_ID, responseId);
        // The broadcast goes out before unregistering, so the opener's receiver is still
        // registered to hear it.
        manager.sendBroadcast(result);
        BroadcastReceiver receiver = receivers.remove(responseId);
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
        }
        NotificationCenter.notifyObservers(RalnevanDashboardObserver.DASHBOARD_DISMISS);
    }

    /**
     * The page closes the dashboard with ngcore:///dismiss_window.
     */
    private final class DashboardWebViewClient extends BaseWebViewClient {

        DashboardWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        protected void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            // The base class handles every ngcore URL first; the dismiss prefix then also finishes
            // this activity, which leads to the close broadcast in onDestroy.
            super.handleNgcoreUrl(view, url, params);
            if (url.startsWith("ngcore:///dismiss_window")) {
                finish();
            }
        }

        @Override
        protected void onLoadingStarted() {
            DebugLog.verbose("RalnevanDashboardActivity", "loading");
        }

        @Override
        protected void onLoadingFinished() {
            DebugLog.verbose("RalnevanDashboardActivity", "loaded");
        }
    }
}
