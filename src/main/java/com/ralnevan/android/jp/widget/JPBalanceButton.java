package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.View;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.leaderboard.ServiceApi;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.DebugLog;

/**
 * The JP balance button. A tap opens the bank; the balance is fetched again when the bank closes
 * and whenever JpBalanceManager updates its buttons.
 */
public class JPBalanceButton extends BalanceButton {

    public JPBalanceButton(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceApi.showBankUi(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        // This also runs when the bank could not open, since showBankUi always
                        // calls onDismiss.
                        update();
                    }
                });
            }
        });

        // Without a manager, the button only refreshes on its own update calls.
        JpBalanceManager manager = JpBalanceManager.getInstance();
        if (manager != null) {
            manager.addButton(this);
        }
    }

    /**
     * BalanceFactory serves this class only, so the call is made from here.
     */
    @Override
    public void update() {
        BalanceFactory.create(this).getBalance(new BalanceFactory.OnGetBalanceComplete() {
            @Override
            public void onSuccess(final BalanceFactory.Balance balance) {
                // The reply may come on the request thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setBalance(balance.balance);
                    }
                });
            }

            @Override
            public void onError(Error error) {
                // On error the button keeps showing the balance it had.
                DebugLog.warn("JPBalanceButton", "Could not get the balance: " + error);
            }
        });
    }
}
