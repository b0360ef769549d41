/*
 * Exercises coin purchases through UnityProxy with signed-in users whose balances and limits come
 * from the server data. It covers a confirmed purchase, refusals for low balance, stopped sales
 * and the purchase limit, transaction calls by state and id, and item lookup. Each refusal must
 * leave the balance unchanged.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The coin bank: purchases with the confirm dialog, transactions, items, balance and its button. */
public class BankTest extends GameTest {

    /**
     * Two potions at 100 each make a 200-coin order. The JSON is escaped twice, once for Java and
     * once for the quoted step argument.
     */
    private static final String POTIONS = "\"{\\\"comment\\\":\\\"p\\\",\\\"items\\\":[{\\\"item\\\":{\\\"id\\\":\\\"potion\\\",\\\"name\\\":\\\"Potion\\\",\\\"price\\\":100},\\\"quantity\\\":2}]}\"";
    private static final String SWORD = "\"{\\\"items\\\":[{\\\"item\\\":{\\\"id\\\":\\\"dragon-sword\\\",\\\"name\\\":\\\"Dragon Sword\\\",\\\"price\\\":3000},\\\"quantity\\\":1}]}\"";

    /** The balance the server holds, as getBalance reports it. */
    private void expectBalance(int coins) throws Exception {
        steps(PROXY + "getBalance");
        expect("JPOnGetBalanceCompleteSuccess " + coins, 2000);
    }

    @Test
    public void purchaseConfirmedPaysWithCoinsAndRefreshesTheButton() throws Exception {
        initialize();
        signIn("alice");
        steps(PROXY + "showBalanceButton 0 0 200 60", "wait 500", "screen");
        // Alice starts at 1200 coins; after the 200-coin order the button reads 1000, and the
        // server's balance agrees.
        assertTrue(game.printed().contains("screen: [1200 モバコイン]"));
        steps(PROXY + "CreateTransaction " + POTIONS, "wait 800", "tap 購入", "wait 800", "screen");
        expect("TransactionWithDialogCompleteSuccess {\"id\":\"1\"", 2000);
        assertTrue(game.printed().contains("\"state\":\"closed\""));
        assertTrue(game.printed().contains("screen: [1000 モバコイン]"));
        expectBalance(1000);
        steps(PROXY + "hideBalanceButton", "wait 50", "screen");
        // Once the button is hidden, the last screen line shows only the title.
        assertTrue(game.printed().endsWith("screen: [Ralnevan SDK]\n"));
    }

    @Test
    public void cancelledAndTooFewCoinsDoNotDebit() throws Exception {
        initialize();
        signIn("bob");
        steps(PROXY + "CreateTransaction " + SWORD, "wait 800");
        // Bob holds 50 coins against the 3000-coin sword, so the shortfall dialog appears instead
        // of the confirm dialog.
        assertTrue(game.printed().contains("\"モバコインが足りないため購入する事ができません\" [購入ページへ] [閉じる]"));
        steps("tap 閉じる", "wait 50", PROXY + "ContinueTransaction \"1\"", "wait 800", "tap 閉じる", "wait 50");
        // One cancel comes from closing the shortfall dialog, and one from continuing transaction
        // 1 and closing again.
        assertEquals(2, heardTimes("TransactionWithDialogCompleteCancel"));
        expectBalance(50);
    }

    @Test
    public void stoppedSalesRefuseThePurchase() throws Exception {
        initialize();
        signIn("erin");
        steps(PROXY + "CreateTransaction " + POTIONS, "wait 800");
        assertTrue(game.printed().contains("\"販売停止\" \"現在このゲームではアイテム販売を停止しております\" [閉じる]"));
        steps("tap 閉じる", "wait 50");
        // A wait of 0 makes expect check once without polling, so the cancel must already have
        // arrived during the 50 ms wait.
        expect("TransactionWithDialogCompleteCancel", 0);
        // The balance stays at 5000, so the refused order debited nothing.
        expectBalance(5000);
    }

    @Test
    public void purchaseOverTheLimitIsRefused() throws Exception {
        initialize();
        signIn("frank");
        steps(PROXY + "CreateTransaction " + SWORD, "wait 800", "tap 閉じる", "wait 50");
        assertTrue(game.printed().contains("\"購入制限\" \"購入制限のため購入する事ができません\" [閉じる]"));
        expect("TransactionWithDialogCompleteCancel", 0);
    }

    @Test
    public void transactionMovesFollowItsState() throws Exception {
        initialize();
        signIn("carol");
        steps(PROXY + "CreateTransaction " + SWORD, "wait 800", "tap キャンセル", "wait 800");
        expect("TransactionWithDialogCompleteCancel", 0);
        steps(PROXY + "OpenTransaction \"1\"");
        // A canceled transaction cannot be opened and gives error 40001, while GetTransaction
        // still returns it with state canceled.
        expect("TransactionCompleteError {\"code\":40001", 2000);
        steps(PROXY + "GetTransaction \"1\"");
        expect("TransactionCompleteSuccess {\"id\":\"1\"", 2000);
        assertTrue(game.printed().contains("\"state\":\"canceled\""));
        // No transaction has id 42, which gives error 40002.
        steps(PROXY + "CloseTransaction \"42\"");
        expect("TransactionCompleteError {\"code\":40002", 2000);
        expectBalance(10000);
    }

    @Test
    public void itemsFromTheServersList() throws Exception {
        initialize();
        signIn("alice");
        steps(PROXY + "GetItem \"elixir\"");
        expect("GetItemCompleteSuccess {\"id\":\"elixir\",\"name\":\"Elixir\",\"price\":500", 2000);
        // An empty item id is refused with code 400; the 50 ms wait lets the error arrive before
        // the single check.
        steps(PROXY + "GetItem \"\"", "wait 50");
        expect("GetItemCompleteError {\"code\":400", 0);
    }
}
