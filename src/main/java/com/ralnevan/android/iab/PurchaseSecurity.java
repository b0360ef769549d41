/*
 * Hands out numeric nonces and turns a JSON purchase response into a list of Purchase records.
 * takeNonce pops a value from a stack pool, records it in usedNonces and refills the pool.
 * verifyPurchases later checks the response's nonce against that set and removes it once every
 * order has parsed. Any non-empty signature makes verifyPurchases return null, and all nonce state
 * is static and shared.
 */
package com.ralnevan.android.iab;

import android.text.TextUtils;

import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.utils.DebugLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseSecurity {

	/**
	 * One decoded order; key and unitPrice come from the developer payload, read as a JSON object.
	 */
	public static final class Purchase {
		public PurchaseState state;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		public String key;
		public String unitPrice;

		public Purchase(PurchaseState state, String notifyId, String productId, String orderId, long purchaseTime, String developerPayload) {
			this.state = state;
			this.notificationId = notifyId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
			// If the payload is not a JSON object the JSONException is only logged, so key and
			// unitPrice stay null and the Purchase is still built.
			try {
				JSONObject json = new JSONObject(this.developerPayload);
				key = json.optString("key", "");
				unitPrice = json.optString("unitPrice", "");
			} catch (JSONException e) {
				DebugLog.warn("Security", "cannot parse developerPayload:" + this.developerPayload, e);
			}
		}
	};

	/**
	 * Removing a nonce that is not in the set does nothing.
	 */
	public static void removeNonce(long nonce) {
		usedNonces.remove(nonce);
	}

	/**
	 * Decodes purchase data without a signature; an unknown nonce is tolerated.
	 */
	public static ArrayList<Purchase> parsePurchases(String signedData) {
		DebugLog.debug("Security", "decoding purchase data:" + signedData);
		return verifyPurchases(signedData, null);
	}

	public static ArrayList<Purchase> verifyPurchases(String signedData, String signature) {
		if (signedData == null || signedData.length() == 0) {
			DebugLog.warn("Security", "data is null or empty");
			return null;
		}
		DebugLog.debug("Security", "signedData: "+signedData);

		// An empty string counts as no signature here, but unlike null it still makes an unknown
		// nonce fail below.
		if (!TextUtils.isEmpty(signature)) {
			DebugLog.error("Security", "Signature verification is not supported here.");
			return null;
		}

		JSONObject jObject;
		long nonce = 0;
		int numTransactions = 0;
		JSONArray transactions;
		try {
			jObject = new JSONObject(signedData);
			// A missing nonce reads as 0, and a missing orders array gives zero transactions and
			// so an empty list.
			nonce = jObject.optLong("nonce");
			DebugLog.debug("Security", "nonce: "+nonce);
			transactions = jObject.optJSONArray("orders");
			numTransactions = transactions == null ? 0 : transactions.length();
			DebugLog.debug("Security", "numTransactions: " + numTransactions);
			// An unknown nonce fails only when signature is non-null; with the null passed by
			// parsePurchases it is logged and decoding goes on.
			if (!usedNonces.contains(nonce)) {
				if (signature != null) {
					DebugLog.warn("Security", "Nonce not found: " + nonce);
					return null;
				}
				DebugLog.debug("Security", "Nonce not found but for decoding use, ignoring previous warning.");
			}
		} catch (JSONException e) {
			DebugLog.warn("Security", "Signed data decode error", e);
			return null;
		}

		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		try {

			// purchaseState, productId, packageName and purchaseTime are required: a missing one
			// throws, the whole call returns null and the nonce stays in usedNonces. orderId
			// defaults to an empty string and notificationId to null.
			for (int i = 0; i < numTransactions; i++) {
				DebugLog.debug("Security", "Transaction:# "+i);
				JSONObject jElement = transactions.getJSONObject(i);

				int response = jElement.getInt("purchaseState");
				DebugLog.debug("Security", "  response: "+response);
				PurchaseState state = PurchaseState.valueOf(response);
				String productId = jElement.getString("productId");
				String packageName = jElement.getString("packageName");
				long purchaseTime = jElement.getLong("purchaseTime");
				String orderId = jElement.optString("orderId", "");
				String notifyId = null;
				if (jElement.has("notificationId")) {
					notifyId = jElement.getString("notificationId");
				}
				String developerPayload = jElement.optString("developerPayload", null);
				DebugLog.debug("Security", "  productId: " + productId);
				DebugLog.debug("Security", "  packageName: " + packageName);
				DebugLog.debug("Security", "  purchaseTime: " + purchaseTime);
				DebugLog.debug("Security", "  orderId: " + orderId);
				DebugLog.debug("Security", "  notifyId: " + notifyId);
				if (state == PurchaseState.PURCHASED) {
				}
				purchases.add(new Purchase(state, notifyId, productId, orderId, purchaseTime, developerPayload));
			}
		} catch (JSONException e) {
			DebugLog.warn("Security", "JSON exception: ", e);
			return null;
		}
		// Reached only when every order parsed, so a nonce is removed only by a successful decode.
		removeNonce(nonce);
		return purchases;
	}

	/**
	 * Nonces handed out by takeNonce() that have not been consumed yet.
	 */
	protected static HashSet<Long> usedNonces = new HashSet<Long>();

	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Random source for the nonce offsets, seeded with the current time.
	 */
	private static Random nonceRandom = new Random(new Date().getTime());

	/**
	 * Pool of pre-generated nonces.
	 */
	private static Stack<Long> noncePool = new Stack<Long>();

	/**
	 * Pushes ten nonces built from the current time and a random offset into the pool.
	 */
	private static void fillNoncePool() {
		// Each value is the time in milliseconds times 1000 plus 0 to 999; at 5,000 ms that gives
		// 5,000,000 to 5,000,999, so values from different milliseconds never overlap.
		for (int i = 0; i < 10; i++) {
			long nonce = (new Date().getTime() * 1000) + nonceRandom.nextInt(1000);
			DebugLog.debug("Security", "Generated nonce: " + nonce);
			noncePool.push(nonce);
		}
	}

	/**
	 * Takes a nonce from the pool, marks it as used and refills the pool when it runs low.
	 */
	public static long takeNonce() {
		// The pool is a stack, so the newest nonce comes out first. Starting empty, the first call
		// fills ten and pops one, leaving nine; ten more are added each time the count drops to
		// four.
		if (noncePool.size() <= 0) {
			DebugLog.debug("Security", "Nonce pool has no available nonces");
			fillNoncePool();
		}
		long nonce = noncePool.pop();
		usedNonces.add(nonce);
		DebugLog.debug("Security", "Nonce pool has "+ noncePool.size() + " nonces");
		if (noncePool.size() < 5) {
			fillNoncePool();
		}
		return nonce;
	}
}
