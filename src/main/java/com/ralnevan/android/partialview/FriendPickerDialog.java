/*
 * Shows a friend-picker web page in a dialog and reports its outcome to a callback that is looked
 * up in CallbackRegistry under the dialog's callback key, written as a decimal string. The web
 * client acts on ngcore URLs after the base class has handled them. A users_picked URL delivers
 * the parsed user_list IDs, and an invitation_sent or users_invited URL delivers the parsed
 * inv_list IDs. Dismissing the dialog calls the callback's onDismiss and then pops its registry
 * entry, so pick and invite results have to arrive before dismissal to reach the callback.
 */
package com.ralnevan.android.partialview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;

/**
 * Friends picker dialog that is shown by
 * {@link com.ralnevan.android.partialview.PartialViewController}
 * in the Japan SDK
 *
 */
public final class FriendPickerDialog extends PartialViewDialog {

    /**
     * @throws com.ralnevan.android.lang.SDKException
     */
    public FriendPickerDialog(Context context, int key) throws SDKException {
        super(context, key);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialog) {
                DebugLog.debug("FriendPickerDialog", "WebView dialog onDismiss");
                // The callback is fetched again at dismiss time rather than stored, so whatever is
                // registered under the key at that moment receives onDismiss.
                Service.OnFriendPickerComplete callback = (Service.OnFriendPickerComplete) CallbackRegistry.getInstance().get(Integer.toString(FriendPickerDialog.this.getCallbackKey()));
                if (callback != null) {
                    callback.onDismiss();
                    // Popping happens only after onDismiss returns, and only when a callback was
                    // found.
                    CallbackRegistry.getInstance().pop(Integer.toString(FriendPickerDialog.this.getCallbackKey()));
                } else {
                    DebugLog.error("FriendPickerDialog", "Invalid callback!");
                }
            }
        });
    }

    @Override
    protected final void initWebView() throws SDKException {
        DialogWebView dialogWebView = new DialogWebView(getOwnerActivity());
        setClient(new FriendPickerWebViewClient(dialogWebView));
        setWebView(dialogWebView);
    }

    private final class FriendPickerWebViewClient extends PartialViewDialog.PartialViewWebViewClient {

        public FriendPickerWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        protected final void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            // The base class sees every ngcore URL first; the picker checks below run only if it
            // returns without throwing.
            super.handleNgcoreUrl(view, url, params);

            Service.OnFriendPickerComplete callback = (Service.OnFriendPickerComplete) CallbackRegistry.getInstance().get(Integer.toString(FriendPickerDialog.this.getCallbackKey()));
            if (callback == null) {
                DebugLog.error("FriendPickerDialog", "Invalid callback!");
            } else {
                // Matching is by prefix, so query parameters after the path do not affect which
                // branch runs.
                if (url.startsWith("ngcore:///users_picked")) {
                    callback.onPicked(parseIdList(url, "user_list"));
                } else if (url.startsWith("ngcore:///invitation_sent") || url.startsWith("ngcore:///users_invited")) {
                    callback.onInviteSent(parseIdList(url, "inv_list"));
                }
            }
        }
    }

}
