package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.DebugLog;

/**
 * Forwards billing responses to the currently registered PurchaseObserver.
 */
public class ResponseHandler {
	private static PurchaseObserver handler;

	public synchronized static void register(final PurchaseObserver _handler) {
		DebugLog.debug("ResponseHandler", "ResponseHandler.register(" + _handler + ")");
		handler = _handler;
	}

	public synchronized static void unregister(final PurchaseObserver _handler) {
		DebugLog.debug("ResponseHandler", "ResponseHandler.unregister(" + _handler + ")");
		handler = null;
	}

	public static void setUiVisible(final boolean visible) {
		if (handler != null) {
			handler.onBillingSupported(visible);
		}
	}

	/**
	 * Passes the pending intent to the registered observer, if any.
	 */
	public static void dispatchPendingIntent(final PendingIntent pi, final Intent intent) {
		if (handler == null) {
			DebugLog.debug("ResponseHandler", "UI is not running");
		} else {
			handler.dispatchPendingIntent(pi, intent);
		}
	}

	/**
	 * Delivers the response to the registered observer on a new thread.
	 */
	public static void dispatchResponse(final PurchaseState state, final String responseData, final long nonce, final String signature) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (ResponseHandler.class) {
					if (handler != null) {
						handler.dispatchResponse(state, responseData, nonce, signature);
					}
				}
			}
		}).start();
	}

	public static void dispatchResult(BillingService.Purchase purchase, ResponseCode responseCode) {
		if (handler != null) {
			handler.onPurchaseCompleted(purchase, responseCode);
		}
	}
}
