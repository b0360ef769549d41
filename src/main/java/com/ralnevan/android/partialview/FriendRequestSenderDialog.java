/*
 * Shows a friend-request web page in a dialog and hands the IDs the page reports to a
 * Service.ListDismissListener when the dialog is dismissed. The web client records IDs from a
 * friend_request_sent URL into userIds. The dismiss listener looks up the callback in
 * CallbackRegistry by the callback key string, passes it the list and then pops the entry. Results
 * are delivered only at dismissal, not when the URL arrives.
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

import java.util.ArrayList;

/**
 * Friend request sender dialog that is shown by
 * {@link PartialViewController}
 * for the Japan SDK.
 *
 */
public final class FriendRequestSenderDialog extends PartialViewDialog  {
    
    /**
     * Holds the IDs from the most recent friend_request_sent URL; the web client writes it and the
     * dismiss listener reads it.
     */
    private ArrayList<String> userIds;
    
    public FriendRequestSenderDialog(Context context, int key) throws SDKException {
        super(context, key);
        // Starting with an empty list means a dialog dismissed before any request was sent reports
        // an empty list to the callback rather than null.
        userIds = new ArrayList<String>();
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	public final void onDismiss(DialogInterface dialog) {
        		DebugLog.debug("FriendRequestSenderDialog", "WebView dialog onDismiss");
            	Service.ListDismissListener callback = 
            			(Service.ListDismissListener) CallbackRegistry.getInstance().get(Integer.toString(FriendRequestSenderDialog.this.getCallbackKey()));
            	
            	if(callback != null){
            		callback.onDismiss(userIds);
            		CallbackRegistry.getInstance().pop(Integer.toString(FriendRequestSenderDialog.this.getCallbackKey()));
            	} else {
            		DebugLog.error("FriendRequestSenderDialog", "Invalid callback!");
            	}
        	}
        });
    }
    
    @Override
    protected final void initWebView() throws SDKException {
        DialogWebView dialogWebView = new DialogWebView(getOwnerActivity());
        setClient(new FriendRequestSenderWebViewClient(dialogWebView));
        setWebView(dialogWebView);
    }
    
    private final class FriendRequestSenderWebViewClient extends PartialViewDialog.PartialViewWebViewClient {

        public FriendRequestSenderWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        protected final void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            super.handleNgcoreUrl(view, url, params);
            
            if (url.startsWith("ngcore:///friend_request_sent")) {
                // Each matching URL replaces the list rather than adding to it, so if two requests
                // are reported, only the second one's IDs reach onDismiss.
                userIds = parseIdList(url, "user_ids");
            }
        }
    }
}
