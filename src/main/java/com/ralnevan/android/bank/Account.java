/*
 * Fetches the billing account balance asynchronously. getBalance builds a getter from
 * BalanceFactory around a new Account, then wraps the caller's OnGetBalanceComplete in
 * BalanceFactory's callback type. Each outcome is logged and then passed on to the caller.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.utils.DebugLog;

/**
 * 課金システム口座管理をします。
 * 
 */
public final class Account {
    
    /**
     * 残高を取得した後に呼び出されるハンドラー
     */
    public interface OnGetBalanceComplete
    {
        /**
         * getBalance()が失敗した場合に呼び出されます。
         * 
         * @param error the error, if any, during the operation
         */
        public void onError(Error error);

        /**
         * getBalance()が成功した場合に呼び出されます。
         * 
         * @param coins 残高
         */
        public void onSuccess(int coins);
    }

    /**
     * Public and empty because getBalance creates a new Account to pass to BalanceFactory.create.
     */
    public Account()
    {
    }
    
    /**
     * 課金システム口座の残高を取得します。
     * 結果として残高が通知されます。
     * 
     * @param onComplete 結果を受け取るハンドラー
     */
    public static void getBalance(final OnGetBalanceComplete onComplete)
    {
        BalanceFactory.BalanceGetter getter = BalanceFactory.create(new Account());
        getter.getBalance(new BalanceFactory.OnGetBalanceComplete() {
			@Override
			public void onSuccess(BalanceFactory.Balance balance) {
                DebugLog.debug("Account", "getBalance is successed!" +
                        " balance=" + balance.balance +
                        ", limitation=" + balance.limitation +
                        ", state=" + balance.state);
                // Only the balance number reaches the caller; limitation and state are logged and
                // then dropped.
                onComplete.onSuccess(balance.balance);
			}
			
	    	@Override
			public void onError(Error err) {
				DebugLog.error("Account", "getBalance error:" + err.toString());
				// The error object is passed to the caller unchanged; onComplete must not be null
				// on either path.
				onComplete.onError(err);
			}
    	});
    }
    
}
