/*
 * Shows an arbitrary URL in a cancelable web view dialog that reports to no callback. The
 * constructor wires a DialogWebView to a DialogWebViewClient, onCreate lays the view out at the
 * shared dialogSize, and loadUrl goes through the client. The back key first walks the web view's
 * history and cancels the dialog only when no earlier page is left; a dismiss_window ngcore URL
 * also cancels it. The client ignores login, purchase, session and most other URL kinds, passes
 * external URLs to the base class and toggles the loading indicator around page loads.
 */
package com.ralnevan.android.partialview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.JPBaseDialog;
import com.ralnevan.android.jp.widget.BaseWebViewClient;
import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.lang.SDKException;

public final class WebViewDialog extends JPBaseDialog {

    /**
     * Shared by all instances and passed to setupLayout as the size of the content.
     */
    private static float[] dialogSize = new float[] {250f, 250f};

    private WebView webView;
    private DialogWebViewClient client;

    /**
     * context must be an Activity; it is cast to set the owner, and the web view is then built
     * from that owner.
     */
    public WebViewDialog(Context context) throws SDKException {
        super(context);
        this.setOwnerActivity((Activity) context);

        webView = new DialogWebView(getOwnerActivity());
        client = new DialogWebViewClient(webView);
        webView.setWebViewClient(client);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(webView, dialogSize);
        setCancelable(true);
    }

    public final void loadUrl(String url) {
        // Loading goes through the client rather than straight to the web view.
        client.loadUrl(url);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // SdkUtils.handleKeyEvent sees every key first; when it reports the event handled, nothing
        // else runs and true is returned.
        if(!SdkUtils.handleKeyEvent(event)) {
            // Only the release of the back key is acted on here; the back press itself and all
            // other keys go to the normal dialog handling below.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView != null) {
                if (webView.canGoBack()) {
                    // Back moves to the previous page while one exists: after following two links,
                    // two back releases return to the first page and a third cancels the dialog.
                    webView.goBack();
                } else {
                    cancel();
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

		// Reached when SdkUtils consumed the key or a back release was handled here, so the event
		// is reported as consumed.
		return true;
	}

    public final class DialogWebViewClient extends BaseWebViewClient {

        /**
         * @throws com.ralnevan.android.lang.SDKException
         */
        public DialogWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers wholly to the base client's decision.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        protected final void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            super.handleNgcoreUrl(view, url, params);

            if(url.startsWith("ngcore:///dismiss_window")) {
                // Lets the page close the dialog with a dismiss_window URL, after the base class
                // has seen it.
                cancel();
            }
        }

        /**
         * This handler and the logout, register, purchase and balance handlers below are empty, so
         * those URLs have no effect in this dialog.
         */
        @Override
		protected final void onLoginUrl(String url) throws SDKException {
            /* not implemented */
		}
                
        @Override
		protected final void onLogoutUrl(String url) throws SDKException {
            /* not implemented */
		}

		@Override
		protected final void onRegisterUrl(String url) throws SDKException {
			/* not implemented */
		}

		@Override
		protected final void onPurchaseUrl(String url) throws SDKException {
			/* not implemented */
		}

		@Override
		protected final void onBalanceUrl(String url) throws SDKException {
			/* not implemented */
		}

		@Override
		protected final void onExternalUrl(String url) throws SDKException {
            // External URLs are the one URL kind passed on to the base class.
            super.onExternalUrl(url);
		}

		@Override
		protected final void onPortalUrl(String url) throws SDKException {
			/* not implemented */
		}

		@Override
		protected final void onInviteUrl(String url) throws SDKException {
			/* not implemented */
		}

		@Override
		protected final void onProfileUrl(String url) throws SDKException {
			/* not implemented */
		}

		@Override
		protected final void onSessionUrl(String url) throws SDKException {
			/* not implemented */
		}

        /**
         * Load errors are swallowed: the base handler is not called and the dialog stays open.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            /* not implemented */
        }

		/**
		 * Key events reported by the page are ignored.
		 */
		@Override
        protected final void handleKey(int keyCode, int codePoint) throws SDKException {
			/* not implemented */
		}

        @Override
        protected final void onLoadingStarted() {
            // Shows the indicator when a load starts, and onLoadingFinished hides it, so it tracks
            // each page load.
            WebViewDialog.this.setLoadingVisible(true);
        }

        @Override
        protected final void onLoadingFinished() {
            WebViewDialog.this.setLoadingVisible(false);
        }
    }
}
