/*
 * Holds one static PurchaseObserver and forwards billing events to it; each dispatch does nothing
 * when no observer is registered.
 */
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
	private static PurchaseObserver observer;

	/**
	 * Registering replaces any earlier observer.
	 */
	public synchronized static void register(final PurchaseObserver observer) {
		DebugLog.debug("ResponseHandler", "ResponseHandler.register(" + observer + ")");
		ResponseHandler.observer = observer;
	}

	/**
	 * Clears the observer whatever argument is passed, even if a different observer has registered
	 * since.
	 */
	public synchronized static void unregister(final PurchaseObserver observer) {
		DebugLog.debug("ResponseHandler", "ResponseHandler.unregister(" + observer + ")");
		ResponseHandler.observer = null;
	}

	/**
	 * The visible flag is passed straight to onBillingSupported.
	 */
	public static void setUiVisible(final boolean visible) {
		if (observer != null) {
			observer.onBillingSupported(visible);
		}
	}

	/**
	 * Passes the pending intent to the registered observer, if any.
	 */
	public static void dispatchPendingIntent(final PendingIntent pi, final Intent intent) {
		if (observer == null) {
			DebugLog.debug("ResponseHandler", "UI is not running");
		} else {
			observer.dispatchPendingIntent(pi, intent);
		}
	}

	/**
	 * Delivers the response to the registered observer on a new thread.
	 */
	public static void dispatchResponse(final PurchaseState state, final String responseData, final long nonce, final String signature) {
		// The observer is read when the new thread runs, not at call time, and under the class
		// lock that register and unregister also take, so delivery cannot overlap a change of
		// observer.
		new Thread(new Runnable() {
			public void run() {
				synchronized (ResponseHandler.class) {
					if (observer != null) {
						observer.dispatchResponse(state, responseData, nonce, signature);
					}
				}
			}
		}).start();
	}

	public static void dispatchResult(BillingService.Purchase purchase, ResponseCode responseCode) {
		if (observer != null) {
			observer.onPurchaseCompleted(purchase, responseCode);
		}
	}
}
