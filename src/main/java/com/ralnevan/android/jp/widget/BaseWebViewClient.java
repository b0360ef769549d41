package com.ralnevan.android.jp.widget;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.Localizer;
import com.ralnevan.android.utils.NetworkUtils;
import com.ralnevan.android.utils.UrlUtils;

/**
 * Client of the SDK's web views. Pages talk to the SDK with "ngcore:///<command>?k=v" URLs;
 * http and https URLs load in place, and any other scheme is opened outside the app.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    private static final String TAG = "BaseWebViewClient";

    private final WebView webView;

    /**
     * @param webView the WebView this client loads into.
     * @throws SDKException when the SDK is not initialized.
     */
    public BaseWebViewClient(WebView webView) throws SDKException {
        // The SDK check runs before anything is stored, so no client exists without an initialized
        // SDK.
        SdkUtils.checkInitialized();
        this.webView = webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL with no scheme gives a null scheme. It matches neither branch below and is opened
        // outside.
        String scheme = Uri.parse(url).getScheme();
        if ("ngcore".equalsIgnoreCase(scheme)) {
            try {
                handleNgcoreUrl(view, url, UrlUtils.parseQuery(url));
            } catch (SDKException e) {
                DebugLog.error(TAG, "Could not handle " + url, e);
            }
            // This returns true even when handling failed, so an ngcore URL never loads as a page.
            return true;
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        // market:, intent: and the app's own scheme leave the web view.
        try {
            onExternalUrl(url);
        } catch (SDKException e) {
            DebugLog.error(TAG, "Could not open " + url, e);
        }
        // Returning true keeps the WebView from trying a scheme it cannot load; a failure is only
        // logged.
        return true;
    }

    /**
     * Dispatches the commands every page may use, by the exact command of
     * "ngcore:///<command>?…". Other commands, such as dismiss_window, are left to subclasses.
     */
    protected void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
        // Commands match exactly and case-sensitively. An unknown command does nothing here.
        String command = getCommand(url);
        DebugLog.debug(TAG, "ngcore command: " + command);
        if ("login".equals(command)) {
            onLoginUrl(url);
        } else if ("logout".equals(command)) {
            onLogoutUrl(url);
        } else if ("register".equals(command)) {
            onRegisterUrl(url);
        } else if ("purchase".equals(command)) {
            onPurchaseUrl(url);
        } else if ("balance".equals(command)) {
            onBalanceUrl(url);
        } else if ("external".equals(command)) {
            String externalUrl = params.getString("url");
            // A missing or empty url throws. shouldOverrideUrlLoading catches and logs it.
            if (externalUrl == null || externalUrl.length() == 0) {
                throw new SDKException("No url given: " + url);
            }
            onExternalUrl(externalUrl);
        } else if ("portal".equals(command)) {
            onPortalUrl(url);
        } else if ("invite".equals(command)) {
            onInviteUrl(url);
        } else if ("profile".equals(command)) {
            onProfileUrl(url);
        } else if ("session".equals(command)) {
            onSessionUrl(url);
        } else if ("key".equals(command)) {
            try {
                // Both values are required. A missing or non-numeric one makes parseInt throw, and
                // that becomes an SDKException.
                handleKey(Integer.parseInt(params.getString("keyCode")), Integer.parseInt(params.getString("codePoint")));
            } catch (NumberFormatException e) {
                throw new SDKException("Invalid key: " + url);
            }
        }
    }

    /**
     * "ngcore:///users_picked?user_list=1,2" gives "users_picked".
     */
    private static String getCommand(String url) {
        // Only called for ngcore URLs, so a ':' is always present. For example, "ngcore:login#top"
        // gives "login".
        String command = url.substring(url.indexOf(':') + 1);
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        int end = command.length();
        for (char c : new char[] {'?', '#', '/'}) {
            int index = command.indexOf(c);
            // The earliest of '?', '#' and '/' ends the command, whichever order they appear in.
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return command.substring(0, end);
    }

    // Hooks of the commands: a page's client overrides those it answers; the others do nothing.
    protected void onLoginUrl(String url) throws SDKException {
    }

    protected void onLogoutUrl(String url) throws SDKException {
    }

    protected void onRegisterUrl(String url) throws SDKException {
    }

    protected void onPurchaseUrl(String url) throws SDKException {
    }

    protected void onBalanceUrl(String url) throws SDKException {
    }

    /**
     * Opens the URL outside the app, through RalnevanProxyActivity.
     */
    protected void onExternalUrl(String url) throws SDKException {
        DebugLog.debug(TAG, "open outside: " + url);
        RalnevanProxyActivity.out(url, webView.getContext());
    }

    protected void onPortalUrl(String url) throws SDKException {
    }

    protected void onInviteUrl(String url) throws SDKException {
    }

    protected void onProfileUrl(String url) throws SDKException {
    }

    protected void onSessionUrl(String url) throws SDKException {
    }

    protected void handleKey(int keyCode, int codePoint) throws SDKException {
    }

    protected abstract void onLoadingStarted();

    protected abstract void onLoadingFinished();

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        onLoadingStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onLoadingFinished();
    }

    /**
     * Replaces the failed page with the network error page; a tap on it navigates to
     * ngcore:///dismiss_window.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DebugLog.warn(TAG, "onReceivedError " + errorCode + ":" + description + ":" + failingUrl);
        String html = NetworkUtils.buildHtmlPage(Localizer.localize("ネットワークエラー"),
                Localizer.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"), true);
        // The charset is given in the MIME type so the localized text decodes as UTF-8.
        view.loadData(html, "text/html; charset=utf-8", "UTF-8");
        // The failed load is reported as finished here, so subclasses never stay in a loading
        // state after an error.
        onLoadingFinished();
    }
}
