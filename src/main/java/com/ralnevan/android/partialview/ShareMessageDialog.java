/*
 * Shows a share-message web page in a dialog and notifies a Service.DismissListener only when the
 * dialog closes. The dismiss listener looks up the callback in CallbackRegistry by the callback
 * key string, calls onDismiss and then pops the entry. The web client adds nothing beyond base
 * handling, so the page's share_message_sent URL neither closes the dialog nor reaches the
 * callback.
 */
package com.ralnevan.android.partialview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;

/**
 * Share message dialog that is shown by
 * {@link com.ralnevan.android.partialview.PartialViewController}
 * in the Japan SDK
 *
 */
public final class ShareMessageDialog extends PartialViewDialog {

    /**
     * @throws com.ralnevan.android.lang.SDKException
     */
    public ShareMessageDialog(Context context, int key) throws SDKException {
        super(context, key);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialog) {
                DebugLog.debug("ShareMessageDialog", "WebView dialog onDismiss");
                // The entry under this key must be a Service.DismissListener, or this cast throws
                // ClassCastException; a missing entry only logs an error.
                Service.DismissListener callback = (Service.DismissListener) CallbackRegistry.getInstance().get(Integer.toString(ShareMessageDialog.this.getCallbackKey()));
                if (callback != null) {
                	callback.onDismiss();
                    // Popping follows onDismiss and happens only when a callback was found.
                    CallbackRegistry.getInstance().pop(Integer.toString(ShareMessageDialog.this.getCallbackKey()));
                } else {
                    DebugLog.error("ShareMessageDialog", "Invalid callback!");
                }
            }

        });
    }

    @Override
    protected final void initWebView() throws SDKException {
        DialogWebView dialogWebView = new DialogWebView(getOwnerActivity());
        setClient(new ShareMessageWebViewClient(dialogWebView));
        setWebView(dialogWebView);
    }

    private final class ShareMessageWebViewClient extends PartialViewDialog.PartialViewWebViewClient {

        public ShareMessageWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        protected final void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            super.handleNgcoreUrl(view, url, params);
            
            // The sent notice is recognised but has no effect, so the caller learns of the share
            // only through onDismiss, which carries no result.
            if (url.startsWith("ngcore:///share_message_sent")) {
                // nothing is done when the message has been sent
            }
        }
    }
}
