/*
 * Buys items with the platform's coins through JSON-RPC calls on bank transactions, with
 * confirmation dialogs in between. createTransaction or continueTransaction gets a transaction
 * from the server and hands it, through purchaseHandler, to purchaseWithDialog. purchaseWithDialog
 * fetches the balance, compares it with the items' total and shows the matching dialog. Buying
 * runs debit, which opens and then closes the transaction; the four single-call methods share
 * process. Every server reply passes through TransactionHandler, and outcomes reach the caller's
 * callback as success, cancel or error.
 */
package com.ralnevan.android.jp.bank;

import com.ralnevan.android.DialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.OAuthHttpClient;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.leaderboard.ServiceApi;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Localizer;
import com.ralnevan.android.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank transaction utility class. A transaction goes from "new" to "open" (coins reserved) to
 * "closed" (coins moved), or to "canceled". The dialog flows check the balance and ask the user
 * before any coin moves.
 */
public final class TransactionApi {

    private static final String TAG = "TransactionApi";

    /**
     * Balance state of a game whose item sales are stopped.
     */
    public static final String BALANCE_STATE_STOPPED = "stopped";

    private TransactionApi() {
    }

    /**
     * Balance requests of the inventory; BalanceFactory serves this class.
     */
    public static final class InventoryApi {
        /**
         * Holds no state; only its type is passed to BalanceFactory.create.
         */
        public static final class BalanceRequester {
            public BalanceRequester() {
            }
        }
    }

    /**
     * Balance requests of a transfer of coins; BalanceFactory serves this class.
     */
    public static final class Transfer {
        /**
         * Holds no state; purchaseWithDialog passes a new one to BalanceFactory.create for every
         * purchase.
         */
        public static final class BalanceRequester {
            public BalanceRequester() {
            }
        }
    }

    /**
     * Creates a transaction of the items, then runs the purchase dialog on it.
     */
    public static void createTransaction(ArrayList<BillingItem> items, String comment,
            final Debit.OnProcessTransactionWithDialogComplete callback) {
        // A JSONException from building the items and an SDKException from setting up the client
        // both reach callback.onError before any request is sent.
        try {
            JSONArray jsonItems = new JSONArray();
            for (BillingItem item : items) {
                jsonItems.put(item.toJsonObject());
            }
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("items", jsonItems);
            // A null comment is sent as an empty string.
            params.put("comment", (comment == null) ? "" : comment);
            // The created transaction goes straight to the purchase dialog; no coins move until
            // the user confirms there.
            call("banktransaction.create", params, purchaseHandler("createTransaction", callback));
        } catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Gets a transaction made earlier, then runs the purchase dialog on it.
     */
    public static void continueTransaction(String id, final Debit.OnProcessTransactionWithDialogComplete callback) {
        try {
            // Resumes from the server's copy of the transaction, so the dialog shows the items it
            // holds, not any the caller has.
            call("banktransaction.get", transactionParams(id), purchaseHandler("continueTransaction", callback));
        } catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    public static void cancelTransaction(String id, Debit.OnProcessTransactionComplete callback) {
        // cancel, close, get and open differ only in the RPC method name; each passes the
        // transaction the server returns to the callback.
        process("banktransaction.cancel", id, callback);
    }

    public static void closeTransaction(String id, Debit.OnProcessTransactionComplete callback) {
        process("banktransaction.close", id, callback);
    }

    public static void getTransaction(String id, Debit.OnProcessTransactionComplete callback) {
        process("banktransaction.get", id, callback);
    }

    public static void openTransaction(String id, Debit.OnProcessTransactionComplete callback) {
        process("banktransaction.open", id, callback);
    }

    /**
     * One call on the transaction; the transaction it gives goes to the callback.
     */
    private static void process(String method, String id, final Debit.OnProcessTransactionComplete callback) {
        try {
            // The method name also serves as the handler's log label.
            call(method, transactionParams(id), new TransactionHandler(method) {
                @Override
                void onTransaction(Transaction transaction) {
                    callback.onSuccess(transaction);
                }

                @Override
                void onError(Error error) {
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Runs the purchase dialog on the transaction the call gives.
     */
    private static TransactionHandler purchaseHandler(String name,
            final Debit.OnProcessTransactionWithDialogComplete callback) {
        return new TransactionHandler(name) {
            @Override
            void onTransaction(Transaction transaction) {
                purchaseWithDialog(transaction, callback);
            }

            @Override
            void onError(Error error) {
                callback.onError(error);
            }
        };
    }

    /**
     * Checks the balance against the transaction, then asks the user. Sales stopped, the purchase
     * limit and too few coins are each a cancel, reported once the user has closed the dialog (or
     * the bank it leads to). Nothing is debited unless the user buys.
     */
    private static void purchaseWithDialog(final Transaction transaction,
            final Debit.OnProcessTransactionWithDialogComplete callback) {
        // The balance is fetched for every purchase, after the transaction exists, and its failure
        // is passed to the callback without any dialog.
        BalanceFactory.create(new Transfer.BalanceRequester()).getBalance(new BalanceFactory.OnGetBalanceComplete() {
            @Override
            public void onSuccess(BalanceFactory.Balance balance) {
                // Example: items of price 100 × 2 and 50 × 1 give total 250 and quantity 3, with
                // the names joined by an ideographic comma.
                int total = 0;
                int quantity = 0;
                StringBuilder names = new StringBuilder();
                for (BillingItem item : transaction.getItems()) {
                    total += item.getItem().getPrice() * item.getQuantity();
                    quantity += item.getQuantity();
                    if (names.length() > 0) {
                        names.append("、");
                    }
                    names.append(item.getItem().getName());
                }
                String currency = Localizer.localize("モバコイン");
                DialogController dialogs = DialogController.getInstance();

                // The order matters: a stopped game is refused before the limit is checked, and
                // the limit before the balance, so a user over the limit is never sent to the
                // bank.
                if (BALANCE_STATE_STOPPED.equals(balance.state)) {
                    refuse("販売停止", "現在このゲームではアイテム販売を停止しております", callback);
                } else if (total > balance.limitation) {
                    refuse("購入制限", "購入制限のため購入する事ができません", callback);
                } else if (total > balance.balance) {
                    dialogs.showTwoButtonConfirm(Localizer.localize("アイテム購入確認"),
                            currency + Localizer.localize("が足りないため購入する事ができません"),
                            Localizer.localize("購入ページへ"), Localizer.localize("閉じる"),
                            new DialogController.TwoButtonCallback() {
                                @Override
                                public void onConfirm() {
                                    // The bank page opens over the game; once it closes, the
                                    // balance buttons refresh and the purchase still ends as a
                                    // cancel, so buying with the new coins means starting again.
                                    ServiceApi.showBankUi(new Service.OnDialogComplete() {
                                        @Override
                                        public void onDismiss() {
                                            updateBalanceButtons();
                                            callback.onCancel();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    callback.onCancel();
                                }
                            });
                } else {
                    // Positional arguments fill the localized template in order: names, quantity,
                    // total, currency, then balance and currency again.
                    String message = String.format(
                            Localizer.localize("「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s"),
                            names.toString(), quantity, total, currency, balance.balance, currency);
                    dialogs.showTwoButtonConfirm(Localizer.localize("アイテム購入確認"), message,
                            Localizer.localize("購入"), Localizer.localize("キャンセル"),
                            new DialogController.TwoButtonCallback() {
                                @Override
                                public void onConfirm() {
                                    debit(transaction.getId(), callback);
                                }

                                @Override
                                public void onCancel() {
                                    // Declining cancels the transaction on the server before
                                    // onCancel is reported; if that cancel fails, the caller gets
                                    // onError instead.
                                    cancelTransaction(transaction.getId(), new Debit.OnProcessTransactionComplete() {
                                        @Override
                                        public void onSuccess(Transaction canceled) {
                                            callback.onCancel();
                                        }

                                        @Override
                                        public void onError(Error error) {
                                            callback.onError(error);
                                        }
                                    });
                                }
                            });
                }
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Tells the user why the purchase cannot be made; closing the dialog reports the cancel.
     */
    private static void refuse(String title, String message,
            final Debit.OnProcessTransactionWithDialogComplete callback) {
        // Title and message are localized here, so callers pass the untranslated strings.
        DialogController.getInstance().showConfirm(Localizer.localize(title), Localizer.localize(message),
                Localizer.localize("閉じる"), new DialogController.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        callback.onCancel();
                    }
                });
    }

    /**
     * JpBalanceManager may have no instance, and then no buttons are refreshed.
     */
    private static void updateBalanceButtons() {
        JpBalanceManager manager = JpBalanceManager.getInstance();
        if (manager != null) {
            manager.updateButtons();
        }
    }

    /**
     * Opens, then closes the transaction, which moves the coins.
     */
    private static void debit(String id, final Debit.OnProcessTransactionWithDialogComplete callback) {
        // Close is sent only after open succeeds, using the id the server returned for the opened
        // transaction, so a failed open never reaches close.
        openTransaction(id, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction opened) {
                closeTransaction(opened.getId(), new Debit.OnProcessTransactionComplete() {
                    @Override
                    public void onSuccess(Transaction closed) {
                        // The caller hears success before the balance buttons refresh.
                        callback.onSuccess(closed);
                        updateBalanceButtons();
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onError(error);
                    }
                });
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    private static JSONObject transactionParams(String id) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("appId", "@app");
        params.put("userId", "@me");
        params.put("transactionId", id);
        return params;
    }

    private static void call(String method, JSONObject params, TransactionHandler handler) throws SDKException {
        // Each call builds its own client; an SDKException from that setup is turned into
        // RALNEVAN_NOT_INITIALIZED by the callers.
        OAuthHttpClient client = NetworkUtils.createApiClient(false);
        client.callJsonRpc(method, params, handler);
    }

    /**
     * Turns the reply, a transaction object, into a Transaction; transport failures and server
     * errors both arrive at onError.
     */
    private abstract static class TransactionHandler extends JsonResponseHandler {
        /**
         * Used only to label the log lines.
         */
        private final String name;

        TransactionHandler(String name) {
            super();
            this.name = name;
        }

        abstract void onTransaction(Transaction transaction);

        abstract void onError(Error error);

        @Override
        public final void onSuccess(JSONObject response) {
            DebugLog.debug(TAG, name + " - response from server:" + response);
            // The whole reply object is read as the transaction, and subclasses receive it through
            // onTransaction.
            onTransaction(Transaction.createFromJson(response));
        }

        @Override
        public final void onApiError(Error error, JSONObject response) {
            // Server errors reach onError unchanged, after being logged with their code and
            // description.
            DebugLog.error(TAG, name + " - request failure" + error.getCode() + error.getDescription());
            onError(error);
        }
    }
}
