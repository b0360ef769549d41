/*
 * Reads, updates and deletes app data entries held as string keys and values. Each call forwards
 * its arguments and callback to AppdataApi when SdkUtils reports production or sandbox mode, and
 * both modes call the same method. If neither mode is set, nothing is sent and the callback is
 * never invoked. Results arrive through the nested interfaces: a key-to-value map on fetch, and a
 * list of keys on update and delete.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.AppdataApi;

import java.util.ArrayList;
import java.util.HashMap;

public final class Appdata {

	public static interface OnGetEntriesComplete {
		public void onSuccess(HashMap<String, String> entries);

		public void onError(com.ralnevan.android.Error error);
	}

	public static interface OnUpdateEntriesComplete {
		public void onSuccess(ArrayList<String> entryKeys);

		public void onError(com.ralnevan.android.Error error);
	}

	public static interface OnDeleteEntriesComplete {
		public void onSuccess(ArrayList<String> entryKeys);

		public void onError(com.ralnevan.android.Error error);
	}

	public static void getEntries(ArrayList<String> entryKeys,
			OnGetEntriesComplete cb) {
		if (SdkUtils.isProductionMode()) {
			AppdataApi.getEntries(entryKeys, cb);
		} else if (SdkUtils.isSandboxMode()) {
			AppdataApi.getEntries(entryKeys, cb);
		}
	}

	public static void updateEntries(HashMap<String, String> entries,
			OnUpdateEntriesComplete cb) {
		if (SdkUtils.isProductionMode()) {
			AppdataApi.updateEntries(entries, cb);
		} else if (SdkUtils.isSandboxMode()) {
			AppdataApi.updateEntries(entries, cb);
		}
	}

	public static void deleteEntries(ArrayList<String> entryKeys,
			OnDeleteEntriesComplete cb) {
		if (SdkUtils.isProductionMode()) {
			AppdataApi.deleteEntries(entryKeys, cb);
		} else if (SdkUtils.isSandboxMode()) {
			AppdataApi.deleteEntries(entryKeys, cb);
		}
	}

}
