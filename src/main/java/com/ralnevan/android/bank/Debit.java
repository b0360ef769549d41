/*
 * Holds billing transaction data and forwards transaction operations. Transaction and BillingItem
 * are mutable holders built from org.json objects through createFromJson, which calls setFromJson.
 * Each static operation calls the matching TransactionApi method when SdkUtils.v102Enabled or
 * v103Enabled is true. If neither flag is set, no call is made and onComplete is never invoked.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.jp.bank.TransactionApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金システム口座情報の操作を行います。
 * 
 */
public final class Debit {

    /**
     * プロセスを処理をした後に呼び出されるハンドラ
     */
    public interface OnProcessTransactionComplete {
        /**
         * エラー発生
         * 
         * @param error
         */
        public void onError(Error error);

        /**
         * コールが成功した場合
         * 
         * @param transaction
         */
        public void onSuccess(Transaction transaction);
    }

    /**
     * プロセスを処理をした後に呼び出されるハンドラ<br>
     * 支払いダイアログが関連しているプロセスのメソッドの場合に使われます。<br>
     * こちらはcancel処理をします。
     */
    public interface OnProcessTransactionWithDialogComplete {
        /**
         * エラー発生
         * 
         * @param error
         */
        public void onError(Error error);

        /**
         * コールが成功した場合
         * 
         * @param transaction
         */
        public void onSuccess(Transaction transaction);

        /**
         * ダイアログの課金決済画面(受注)を途中でキャンセルした場合
         */
        public void onCancel();
    }

    /**
     * Every String field starts as "", but items stays null until setItems or setFromJson runs.
     */
    public static class Transaction {
	String id;
	ArrayList<BillingItem> items;

	String comment;
	String state;
	String published;
	String updated;

	public Transaction() {
	    this.id = "";
	    this.comment = "";
	    this.state = "";
	    this.published = "";
	    this.updated = "";
	}

	public String getId() {
	    return this.id;
	}
	public void setId(String id) {
	    this.id = id;
	}

	public ArrayList<BillingItem> getItems() {
	    return this.items;
	}
	public void setItems(ArrayList<BillingItem> items) {
	    this.items = items;
	}

	public String getComment() {
	    return this.comment;
	}
	public void setComment(String comment) {
	    this.comment = comment;
	}

	public String getState() {
	    return this.state;
	}
	public void setState(String state) {
	    this.state = state;
	}

	public String getPublished() {
	    return this.published;
	}
	public void setPublished(String published) {
	    this.published = published;
	}

	/**
	 * getUpdate/setUpdate and getUpdated/setUpdated read and write the same updated field.
	 */
	public String getUpdate() {
	    return this.updated;
	}
	public void setUpdate(String updated) {
	    this.updated = updated;
	}

	public String getUpdated() {
	    return this.updated;
	}
	public void setUpdated(String updated) {
	    this.updated = updated;
	}

	public static Transaction createFromJson(JSONObject jsonTransaction) {
	    Transaction transaction = new Transaction();
	    transaction.setFromJson(jsonTransaction);
	    return transaction;
	}

	/**
	 * optString returns "" for a missing key, so absent fields become "" instead of throwing.
	 */
	public void setFromJson(JSONObject jsonObject) {
	    setId(jsonObject.optString("id"));
	    setComment(jsonObject.optString("comment"));
	    setState(jsonObject.optString("state"));
	    setPublished(jsonObject.optString("published"));
	    setUpdated(jsonObject.optString("updated"));

	    // A new list always replaces items, so after this call getItems is never null, only
	    // possibly empty.
	    ArrayList<BillingItem> items = new ArrayList<BillingItem>();
	    // Items are added in array order; a transaction without an "items" array has none.
	    JSONArray itemObjects = jsonObject.optJSONArray("items");
	    for (int i = 0; itemObjects != null && i < itemObjects.length(); i++) {
		JSONObject jsonObj = itemObjects.optJSONObject(i);
		items.add(BillingItem.createFromJson(jsonObj));
	    }
	    setItems(items);
	}
    }

    /**
     * A new item has a quantity of 0 and a null item until setItem or setFromJson sets them.
     */
    public static class BillingItem {
	private ItemData item;
	private int quantity;
	
	public BillingItem() {
	    this.quantity = 0;
	}

	public ItemData getItem() {
	    return this.item;
	}

	public void setItem(ItemData item) {
	    this.item = item;
	}

	public int getQuantity() {
	    return this.quantity;
	}

	public void setQuantity(int quantity) {
	    this.quantity = quantity;
	}

	public static BillingItem createFromJson(JSONObject jsonBillingItem) {
	    BillingItem billingItem = new BillingItem();
	    billingItem.setFromJson(jsonBillingItem);
	    return billingItem;
	}

	public void setFromJson(JSONObject jsonBillingItem) {
	    setItem(ItemData.createFromJson(jsonBillingItem.optJSONObject("item")));
	    // optInt gives 0 when "quantity" is missing or not numeric.
	    setQuantity(jsonBillingItem.optInt("quantity"));
	}

	/**
	 * Produces {"item": <item JSON>, "quantity": n}. getItem() must be non-null first. A
	 * JSONException is printed and the partly filled object is still returned.
	 */
	public JSONObject toJsonObject() {
	    JSONObject json = new JSONObject();
	    try {
		json.put("item", getItem().toJsonObject());
		json.put("quantity", getQuantity());
	    } catch (JSONException e) {
		e.printStackTrace();
	    }

	    return json;
	}
    }

    /**
     * 取引を作成します。
     * 
     * @param billingItems:
     *            アイテムID<br>
     *            商品種別<br>
     *            アイテム数量<br>
     * @param comment:
     *            購買記録用文字列(Optional)<br>
     * @param onComplete:
     *            ハンドラ<br>
     */
    public static void createTransaction(ArrayList<BillingItem> billingItems,
	    String comment,
	    final OnProcessTransactionWithDialogComplete onComplete)
    {
        // The flags are checked in order. Both branches make the same TransactionApi call, so
        // either flag enables the operation.
        if (SdkUtils.v102Enabled()) {
            TransactionApi.createTransaction(billingItems, comment, onComplete);
        } else if (SdkUtils.v103Enabled()) {
            TransactionApi.createTransaction(billingItems, comment, onComplete);
        }
    }

    /**
     * 取引を継続します。
     * 
     * @param id:
     *            取引ID<br>
     * @param onComplete:
     *            ハンドラ<br>
     */
    public static void continueTransaction(String id,
	    final OnProcessTransactionWithDialogComplete onComplete)
    {
        // Same flag routing as createTransaction: with neither flag set, the caller's handler
        // never fires.
        if (SdkUtils.v102Enabled()) {
            TransactionApi.continueTransaction(id, onComplete);
        } else if (SdkUtils.v103Enabled()) {
            TransactionApi.continueTransaction(id, onComplete);
        }
    }

    /**
     * 取引をキャンセルします。
     * 
     * @param id
     * @param onComplete
     */
    public static void cancelTransaction(String id,
	    final OnProcessTransactionComplete onComplete)
    {
        // Cancel reports through OnProcessTransactionComplete, which has no onCancel callback.
        if (SdkUtils.v102Enabled()) {
            TransactionApi.cancelTransaction(id, onComplete);
        } else if (SdkUtils.v103Enabled()) {
            TransactionApi.cancelTransaction(id, onComplete);
        }
    }
	
    /**
     * 取引をクローズします。
     * 
     * @param id
     * @param onComplete
     */
    public static void closeTransaction(String id,
	    final OnProcessTransactionComplete onComplete)
    {
        // Close uses the same flag check and gets no result when both flags are off.
        if (SdkUtils.v102Enabled()) {
            TransactionApi.closeTransaction(id, onComplete);
        } else if (SdkUtils.v103Enabled()) {
            TransactionApi.closeTransaction(id, onComplete);
        }
    }

    /**
     * 取引を取得します。
     * 
     * @param id
     * @param onComplete
     */
    public static void getTransaction(String id,
	    final OnProcessTransactionComplete onComplete)
    {
        // Get uses the same flag check, so the transaction comes back only when a flag is on.
        if (SdkUtils.v102Enabled()) {
            TransactionApi.getTransaction(id, onComplete);
        } else if (SdkUtils.v103Enabled()) {
            TransactionApi.getTransaction(id, onComplete);
        }
    }
	
    /**
     * 未処理の取引の取得。このメソッドは何も行いません。
     * 
     * @param onComplete
     */
    public static void getPendingTransactions(
	    final OnProcessTransactionComplete onComplete)
    {
    }


    /**
     * 取引をオープンします。
     * 
     * @param id
     * @param onComplete
     */
    public static void openTransaction(String id, final OnProcessTransactionComplete onComplete)
    {
        // Open uses the same flag check as the other operations.
        if (SdkUtils.v102Enabled()) {
            TransactionApi.openTransaction(id, onComplete);
        } else if (SdkUtils.v103Enabled()) {
            TransactionApi.openTransaction(id, onComplete);
        }
    }
}
