/*
 * Shows a user-upgrade web page in a dialog and closes it when the page reports a result through
 * an upgrade_callback URL. Closing, whether by that URL or otherwise, fires the dismiss listener.
 * The listener fetches the Ralnevan.OnUpgradeDialogComplete callback from CallbackRegistry by the
 * callback key string, calls onDismiss and pops the entry. The callback is never told which status
 * the page returned; only an error status is logged.
 */
package com.ralnevan.android.partialview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.UrlUtils;

/**
 * Upgrade user dialog that is shown by
 * {@link PartialViewController}
 * for the Japan SDK.
 *
 */
public final class UpgradeUserDialog extends PartialViewDialog {

    public UpgradeUserDialog(Context context, int key) throws SDKException {
        super(context, key);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	public final void onDismiss(DialogInterface dialog) {
        		DebugLog.debug("UpgradeUserDialog", "WebView dialog onDismiss");
            	// Looked up at dismiss time, so the callback registered under the key when the
            	// dialog closes is the one notified.
            	Ralnevan.OnUpgradeDialogComplete callback = 
            			(Ralnevan.OnUpgradeDialogComplete) CallbackRegistry.getInstance().get(Integer.toString(UpgradeUserDialog.this.getCallbackKey()));
            	
            	if(callback != null) {
            		callback.onDismiss();
            		DebugLog.debug("UpgradeUserDialog", "Now callback " + Integer.toString(UpgradeUserDialog.this.getCallbackKey()) + " is poped");
            		// The entry is popped after onDismiss returns, and only when a callback was
            		// found.
            		CallbackRegistry.getInstance().pop(Integer.toString(UpgradeUserDialog.this.getCallbackKey()));
            	} else {
            		DebugLog.error("UpgradeUserDialog", "Invalid callback!");
            	}
        	}
        });
    }

    @Override
    protected final void initWebView() throws SDKException {
        DialogWebView dialogWebView = new DialogWebView(getOwnerActivity());
        setClient(new UpgradeUserWebViewClient(dialogWebView));
        setWebView(dialogWebView);
    }

    private final class UpgradeUserWebViewClient extends PartialViewDialog.PartialViewWebViewClient {

        public UpgradeUserWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        /**
         * Handles the upgrade callback URL and closes the dialog.
         */
        @Override
        protected final void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            super.handleNgcoreUrl(view, url, params);

            if (url.startsWith("ngcore:///upgrade_callback")) {
                // The status is read from the callback URL's own query string rather than from
                // params.
                String status = UrlUtils.parseQuery(url).getString("status");
                // Statuses other than the four listed are ignored silently; the dialog closes in
                // every case.
                if(status.equals("success") || status.equals("already_upgraded") || status.equals("cancel")) {
                	// Note: currently we do nothing when upgrade user success/failed/cancelled
                } else if(status.equals("error")) {
                    DebugLog.error("UpgradeUserDialog", "Error. User upgrade failed.");
                }
                // Dialog.cancel() goes on to dismiss the dialog, which fires the dismiss listener
                // set in the constructor and so notifies the callback.
                UpgradeUserDialog.this.cancel();
            }
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            DebugLog.debug("UpgradeUserDialog", "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
            // Logs the failure and leaves handling to the base client; the dialog is not closed
            // here.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
