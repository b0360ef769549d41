package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;

import java.util.Map;

/**
 * The SDK's WebView. JavaScript is on, and the signed-in user's session goes to the platform's
 * pages as the cookie "ralnevan_token".
 */
public class RalnevanWebView extends WebView {

    public static final String SESSION_COOKIE = "ralnevan_token";

    public RalnevanWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void loadUrl(String url) {
        // The cookie is set again before every load, so a sign-in or sign-out since the last load
        // reaches the page.
        setSessionCookie();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        setSessionCookie();
        // Same cookie step as loadUrl(String), so extra headers never skip it.
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Sets the user's OAuth token for the server's base URL, or expires it while nobody is signed
     * in. Nothing is set while the server is unknown.
     */
    private static void setSessionCookie() {
        String baseUrl;
        try {
            baseUrl = ServerUrls.getInstance().getBaseUrl();
        } catch (SDKException e) {
            DebugLog.debug("RalnevanWebView", "No server to send the session to.");
            // With no base URL there is no address to set the cookie for; the page still loads
            // with whatever cookie is already stored.
            return;
        }
        String userId = UserManager.getInstance().getUserId();
        String token = UserManager.getInstance().getCredentials().getToken();
        // A user id with no token, or with an empty token, counts as signed out.
        if (userId != null && token != null && token.length() > 0) {
            CookieManager.getInstance().setCookie(baseUrl, SESSION_COOKIE + "=" + token + "; path=/");
        } else {
            // max-age=0 expires the cookie at once, clearing a session left from an earlier
            // sign-in.
            CookieManager.getInstance().setCookie(baseUrl, SESSION_COOKIE + "=; path=/; max-age=0");
        }
    }
}
