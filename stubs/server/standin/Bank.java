package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coin bank of the stand-in server: the items on sale, each user's account (coin balance,
 * purchase limit, and state: "active", or "stopped" when item sales are stopped), and
 * transactions. A transaction is "new" when created, "open" once opened, and "closed" when its
 * coins are taken (at the server's prices), or "canceled"; other moves are refused with the
 * bank's error codes (40001 invalid state transition, 40002 no such transaction, 40004 purchase
 * failed for too few coins, 40006 already open).
 */
final class Bank {

    private final JSONArray items;
    private final Map<String, Integer> balances = new HashMap<>();
    /** Each user's account as seeded: "balance", "limitation", "state". */
    private final JSONObject accounts;
    /** Transactions by id, with their owner under "userId". */
    private final Map<String, JSONObject> transactions = new HashMap<>();
    private int nextTransactionId = 1;

    Bank(PlatformServer server) throws IOException, JSONException {
        items = server.readData("items.json");
        accounts = new JSONObject(server.readText("balances.json"));
        for (Iterator<String> users = accounts.keys(); users.hasNext();) {
            String userId = users.next();
            balances.put(userId, accounts.getJSONObject(userId).getInt("balance"));
        }
    }

    /**
     * Answers a bank method, or null when the method is not one of them.
     */
    synchronized JSONObject call(String method, JSONObject params, String me) throws Rpc.Failure, JSONException {
        switch (method) {
            case "bankinventory.get":
                return item(params.optString("itemId"));
            case "bankbalance.get":
                // A user without an account has no coins and may buy nothing.
                JSONObject account = accounts.optJSONObject(Rpc.me(me));
                return new JSONObject().put("balance", balance(me))
                        .put("limitation", (account == null) ? 0 : account.getInt("limitation"))
                        .put("state", (account == null) ? "active" : account.getString("state"));
            case "banktransaction.create":
                return create(params, Rpc.me(me));
            case "banktransaction.get":
                return view(transaction(params, Rpc.me(me)));
            case "banktransaction.open":
                return open(transaction(params, Rpc.me(me)));
            case "banktransaction.close":
                return close(transaction(params, Rpc.me(me)), Rpc.me(me));
            case "banktransaction.cancel":
                return cancel(transaction(params, Rpc.me(me)));
            default:
                return null;
        }
    }

    private JSONObject item(String id) throws Rpc.Failure, JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return new JSONObject(items.getJSONObject(i).toString());
            }
        }
        throw new Rpc.Failure(40003, "No such item: " + id);
    }

    int balance(String userId) {
        Integer balance = balances.get(userId);
        return (balance == null) ? 0 : balance;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The items are taken from the server's list by id, with the quantities asked for.
     */
    private JSONObject create(JSONObject params, String me) throws Rpc.Failure, JSONException {
        JSONArray asked = params.getJSONArray("items");
        JSONArray bought = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject line = asked.getJSONObject(i);
            int quantity = line.optInt("quantity");
            if (quantity <= 0) {
                throw new Rpc.Failure(400, "Invalid quantity");
            }
            bought.put(new JSONObject().put("item", item(line.getJSONObject("item").optString("id"))).put("quantity", quantity));
        }
        JSONObject transaction = new JSONObject();
        transaction.put("id", Integer.toString(nextTransactionId++));
        transaction.put("comment", params.optString("comment"));
        transaction.put("state", "new");
        transaction.put("published", now());
        transaction.put("updated", now());
        transaction.put("items", bought);
        transaction.put("userId", me);
        transactions.put(transaction.getString("id"), transaction);
        return view(transaction);
    }

    private JSONObject transaction(JSONObject params, String me) throws Rpc.Failure, JSONException {
        JSONObject transaction = transactions.get(params.optString("transactionId"));
        if (transaction == null || !transaction.getString("userId").equals(me)) {
            throw new Rpc.Failure(40002, "No such transaction: " + params.optString("transactionId"));
        }
        return transaction;
    }

    private static JSONObject view(JSONObject transaction) throws JSONException {
        JSONObject view = new JSONObject(transaction.toString());
        view.remove("userId");
        return view;
    }

    private static JSONObject move(JSONObject transaction, String state) throws JSONException {
        transaction.put("state", state);
        transaction.put("updated", now());
        return view(transaction);
    }

    private JSONObject open(JSONObject transaction) throws Rpc.Failure, JSONException {
        String state = transaction.getString("state");
        if (state.equals("open")) {
            throw new Rpc.Failure(40006, "Transaction already open");
        } else if (!state.equals("new")) {
            throw new Rpc.Failure(40001, "Invalid state transition: " + state + " -> open");
        }
        return move(transaction, "open");
    }

    private JSONObject close(JSONObject transaction, String me) throws Rpc.Failure, JSONException {
        if (!transaction.getString("state").equals("open")) {
            throw new Rpc.Failure(40001, "Invalid state transition: " + transaction.getString("state") + " -> closed");
        }
        int total = 0;
        JSONArray bought = transaction.getJSONArray("items");
        for (int i = 0; i < bought.length(); i++) {
            total += bought.getJSONObject(i).getJSONObject("item").getInt("price") * bought.getJSONObject(i).getInt("quantity");
        }
        if (balance(me) < total) {
            throw new Rpc.Failure(40004, "Not enough coins");
        }
        balances.put(me, balance(me) - total);
        return move(transaction, "closed");
    }

    private JSONObject cancel(JSONObject transaction) throws Rpc.Failure, JSONException {
        String state = transaction.getString("state");
        if (!state.equals("new") && !state.equals("open")) {
            throw new Rpc.Failure(40001, "Invalid state transition: " + state + " -> canceled");
        }
        return move(transaction, "canceled");
    }
}
