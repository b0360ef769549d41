/*
 * Looks up item details by ID. getItem forwards the ID and handler to InventoryApi.getItem when
 * SdkUtils.v102Enabled or v103Enabled is true. If neither flag is set, nothing is requested and
 * onComplete is never called.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.bank.InventoryApi;

/**
 * インベントリクラス
 * 
 */
public final class Inventory {

    /**
     * ハンドラ
     */
    public interface OnGetItemComplete {
        /**
         * エラー処理
         * 
         * @param error
         */
        public void onError(Error error);

        /**
         * 成功時の処理
         * 
         * @param item
         */
        public void onSuccess(ItemData item);
    }

    /**
     * アイテムの情報を取得します。
     * 
     * @param itemId:
     *            Ralnevan Item ID.
     * @param onComplete:
     *            結果の扱い
     */
    public static void getItem(String itemId,
	    final OnGetItemComplete onComplete) {
        // Both branches make the same call, so either flag is enough.
        if (SdkUtils.v102Enabled()) {
            InventoryApi.getItem(itemId, onComplete);
        } else if (SdkUtils.v103Enabled()) { 
            InventoryApi.getItem(itemId, onComplete);
        }
    }
}
