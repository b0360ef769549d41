/*
 * Base WebViewClient whose subclasses handle URLs, with a callback that decides overriding and
 * receives JSON results.
 */
package com.ralnevan.android;

import android.webkit.WebViewClient;

public abstract class CallbackWebViewClient extends WebViewClient {

    public interface WebViewCallback {
        boolean shouldOverride(String url);
        void onResult(String url, String responseJSON);
    }
    public abstract void handleUrl(String url, WebViewCallback callback);
}
