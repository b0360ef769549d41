/*
 * Asks BlacklistApi, in production or sandbox mode alike, to check blacklist entries between
 * fromId and toId. The callback receives a page of user ids with a PagingResult. Outside those two
 * modes the request is not made and the callback never runs.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.leaderboard.BlacklistApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

public final class Blacklist {
	
	public static interface OnCheckBlacklistComplete {
		public void onSuccess(ArrayList<String> userIds, PagingResult paging);

		public void onError(com.ralnevan.android.Error error);
	}

	public static void checkBlacklist(String fromId, String toId,
			PagingOption pagingOption, OnCheckBlacklistComplete cb) {
		if (SdkUtils.isProductionMode()) {
			BlacklistApi.checkBlacklist(fromId, toId, pagingOption, cb);
		} else if (SdkUtils.isSandboxMode()) {
			BlacklistApi.checkBlacklist(fromId, toId, pagingOption, cb);
		}
	}
}
