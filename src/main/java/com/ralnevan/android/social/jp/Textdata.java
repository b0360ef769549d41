/*
 * Wraps the four textdata RPC operations (get, create, update and delete entries within a named
 * group). Each public method first checks the group name, and for create and update also the entry
 * size, reporting a failed check through the callback before any request is made. It then builds a
 * JSON input holding the group name and the literal app id "@app" and sends it through the proxy
 * returned by RpcUtils.getServiceProxy(false). A per-operation handler turns the reply into
 * callback calls, and TextdataEntry converts between JSON and fields. Delete shares the update
 * callback and handler.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.rpc.ResponseHandler;
import com.ralnevan.android.rpc.ServiceProxy;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RpcUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Textdata Service.
 */
public final class Textdata {

  /**
   * Callback interfaces
   */
  public interface OnGetEntriesComplete {
    /**
     * Receives the list built by GetEntriesHandler; a reply with no "entry" array yields a list of
     * exactly one entry.
     */
    void onSuccess(ArrayList<TextdataEntry> entries);

    void onError(Error error);
  }

  /**
   * Receives the entry parsed from the create reply, so server-filled fields such as the id come
   * from the response rather than the submitted data.
   */
  public interface OnCreateEntryComplete {
    void onSuccess(TextdataEntry createdEntry);

    void onError(Error error);
  }

  /**
   * Serves both updateEntry and deleteEntry; onSuccess carries no data because the handler ignores
   * the response body.
   */
  public interface OnUpdateEntryComplete {
    void onSuccess();

    void onError(Error error);
  }

  /**
   * Textdata Entry Data
   */
  public static class TextdataEntry {
    /**
     * String fields start as empty strings, so a freshly constructed entry has no nulls, and
     * toJsonObject leaves empty ones out of the request.
     */
    String entryId = "";
    String groupName = "";
    String parentId = "";
    String writerId = "";
    String ownerId = "";
    String data = "";
    /**
     * Held as an int but serialized as a decimal string by toJsonObject, and read back with optInt
     * by setFromJson.
     */
    int status = 0;
    String publish = "";
    String updated = "";

    public String getEntryId() {
      return entryId;
    }

    public void setEntryId(String entryId) {
      this.entryId = entryId;
    }

    public String getGroupName() {
      return groupName;
    }

    public void setGroupName(String groupName) {
      this.groupName = groupName;
    }

    public String getParentId() {
      return parentId;
    }

    public void setParentId(String parentId) {
      this.parentId = parentId;
    }

    public String getWriterId() {
      return writerId;
    }

    public void setWriterId(String writerId) {
      this.writerId = writerId;
    }

    public String getOwnerId() {
      return ownerId;
    }

    public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
    }

    public String getData() {
      return data;
    }

    public void setData(String data) {
      this.data = data;
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public String getPublish() {
      return publish;
    }

    public void setPublish(String publish) {
      this.publish = publish;
    }

    public String getUpdated() {
      return updated;
    }

    public void setUpdated(String updated) {
      this.updated = updated;
    }

    public static TextdataEntry createFromJson(JSONObject json) {
      TextdataEntry ret = new TextdataEntry();
      ret.setFromJson(json);

      return ret;
    }

    /**
     * Overwrites every field, including those missing from the JSON: optString gives "" and optInt
     * gives 0 for absent keys, so earlier values do not survive. Note that the JSON key "id" feeds
     * entryId.
     */
    public void setFromJson(JSONObject json) {
      this.setEntryId(json.optString("id"));
      this.setGroupName(json.optString("groupName"));
      this.setParentId(json.optString("parentId"));
      this.setWriterId(json.optString("writerId"));
      this.setOwnerId(json.optString("ownerId"));
      this.setData(json.optString("data"));
      this.setStatus(json.optInt("status"));
      this.setPublish(json.optString("publish"));
      this.setUpdated(json.optString("updated"));
    }

    /**
     * "data" and "status" are always written, status as text (status 5 becomes "5"); every other
     * field is added only when non-empty. On a JSONException the object built so far is still
     * returned.
     */
    public JSONObject toJsonObject() {
      JSONObject json = new JSONObject();
      try {
        json.put("data", this.getData());
        json.put("status", Integer.toString(this.getStatus()));
        // The setters accept null, so each optional field needs a null check before its length is
        // read.
        if (this.getEntryId() != null && this.getEntryId().length() != 0) {
          json.put("id", this.getEntryId());
        }
        if (this.getGroupName() != null && this.getGroupName().length() != 0) {
          json.put("groupName", this.getGroupName());
        }
        if (this.getParentId() != null && this.getParentId().length() != 0) {
          json.put("parentId", this.getParentId());
        }
        if (this.getWriterId() != null && this.getWriterId().length() != 0) {
          json.put("writerId", this.getWriterId());
        }
        if (this.getOwnerId() != null && this.getOwnerId().length() != 0) {
          json.put("ownerId", this.getOwnerId());
        }
        if (this.getPublish() != null && this.getPublish().length() != 0) {
          json.put("publish", this.getPublish());
        }
        if (this.getUpdated() != null && this.getUpdated().length() != 0) {
          json.put("updated", this.getUpdated());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return json;
    }
  }

  /**
   * Keeps its own typed reference to the callback, because the base class receives it only as a
   * general handler argument.
   */
  protected final static class GetEntriesHandler extends ResponseHandler {
    protected OnGetEntriesComplete callback;

    GetEntriesHandler(OnGetEntriesComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
      ArrayList<TextdataEntry> ret = new ArrayList<TextdataEntry>();

      try {
        // The reply is either a wrapper with an "entry" array or a single entry object. For
        // example {"entry":[{..},{..}]} gives two entries, while {"id":"a"} gives one.
        if (response.has("entry")) {
          JSONArray array = response.getJSONArray("entry");
          for (int i = 0; i < array.length(); i++) {
            ret.add(TextdataEntry.createFromJson(array.getJSONObject(i)));
          }
        } else {
          ret.add(TextdataEntry.createFromJson(response));
        }

        this.callback.onSuccess(ret);
      } catch (JSONException e) {
        // A malformed element aborts the whole parse, so no partial list is delivered, only
        // SERVER_UNEXPECTED_RESPONSE.
        this.callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
      }
    }

    /**
     * Transport-level failures map to NETWORK_UNAVAILABLE, and the response content is ignored.
     */
    @Override
    public void onFailure(Throwable throwable, String content) {
      DebugLog.error("Textdata", "getEntries request failure due to not connecting to the server: "
          + throwable.getMessage());
      this.callback.onError(
          new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    /**
     * Errors reported by the server are passed through unchanged, and the raw error body is not
     * used.
     */
    @Override
    public void onError(Error error, JSONObject errorResponse) {
      DebugLog.error("Textdata", "getEntries request failure" + error.getCode() + error.getDescription());
      this.callback.onError(error);
    }
  }

  protected final static class CreateEntryHandler extends ResponseHandler {
    protected OnCreateEntryComplete callback;

    CreateEntryHandler(OnCreateEntryComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
      // The reply itself is the entry; any missing field falls back to the setFromJson defaults.
      this.callback.onSuccess(TextdataEntry.createFromJson(response));
    }

    @Override
    public void onFailure(Throwable throwable, String content) {
      DebugLog.error("Textdata", "createEntry request failure due to not connecting to the server: "
          + throwable.getMessage());
      this.callback.onError(
          new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onError(Error error, JSONObject errorResponse) {
      DebugLog.error("Textdata", "createEntry request failure" + error.getCode() + error.getDescription());
      this.callback.onError(error);
    }
  }

  protected final static class UpdateEntryHandler extends ResponseHandler {
    protected OnUpdateEntryComplete callback;

    UpdateEntryHandler(OnUpdateEntryComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
      // The response body is ignored; reaching this method counts as success for update and delete
      // alike.
      this.callback.onSuccess();
    }

    @Override
    public void onFailure(Throwable throwable, String content) {
      DebugLog.error("Textdata", "updateEntry request failure due to not connecting to the server: "
          + throwable.getMessage());
      this.callback.onError(
          new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onError(Error error, JSONObject errorResponse) {
      DebugLog.error("Textdata", "updateEntry request failure" + error.getCode() + error.getDescription());
      this.callback.onError(error);
    }
  }

  /**
   * Get applications' textdata entries
   */
  public static void getEntries(final String groupName, ArrayList<String> entryIds,
      final OnGetEntriesComplete callback) {

    // Rejects a null name or one longer than 32 characters, calling the callback at once and
    // sending no request.
    if (!isValidGroupName(groupName)) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Illegal length of groupName"));
      return;
    }

    try {
      ServiceProxy serviceProxy = RpcUtils.getServiceProxy(false);

      JSONObject input = new JSONObject();
      input.put("textdataGroupName", groupName);
      // The id list is sent as a JSON array under "textdataId", unlike update and delete, which
      // send a single id string under the same key.
      input.put("textdataId", new JSONArray(entryIds));
      input.put("appId", "@app");

      serviceProxy.call("textdata.get", input, new GetEntriesHandler(callback));
    } catch (JSONException e) {
      // A JSONException while building the input is reported as BAD_REQUEST, and an SDKException
      // is reported as RALNEVAN_NOT_INITIALIZED.
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Create new entry for applications' textdata
   */
  public static void createEntry(final String groupName, TextdataEntry newEntryData,
      final OnCreateEntryComplete callback) {

    if (!isValidGroupName(groupName)) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Illegal length of groupName"));
      return;
    }

    // The size is measured on the serialized JSON, so optional fields count toward the limit as
    // well as the data.
    if (!isValidEntry(newEntryData)) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Illegal length of entry data"));
      return;
    }

    try {
      ServiceProxy serviceProxy = RpcUtils.getServiceProxy(false);

      JSONObject input = new JSONObject();
      input.put("textdataGroupName", groupName);
      // Includes id, parent and owner fields when they are set on the entry, alongside data and
      // status.
      input.put("textdata", newEntryData.toJsonObject());
      input.put("appId", "@app");

      serviceProxy.call("textdata.create", input, new CreateEntryHandler(callback));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Update an applications' textdata entries
   */
  public static void updateEntry(final String groupName, final String entryId,
      TextdataEntry updatedEntryData, final OnUpdateEntryComplete callback) {

    if (!isValidGroupName(groupName)) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Illegal length of groupName"));
      return;
    }

    if (!isValidEntry(updatedEntryData)) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Illegal length of entry data"));
      return;
    }

    try {
      ServiceProxy serviceProxy = RpcUtils.getServiceProxy(false);

      JSONObject input = new JSONObject();
      input.put("textdataGroupName", groupName);
      // The target entry is chosen by this argument, separately from any id carried inside the
      // textdata object.
      input.put("textdataId", entryId);
      input.put("textdata", updatedEntryData.toJsonObject());
      input.put("appId", "@app");

      serviceProxy.call("textdata.update", input, new UpdateEntryHandler(callback));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * Delete an applications' textdata entries
   */
  public static void deleteEntry(final String groupName, final String entryId,
      final OnUpdateEntryComplete callback) {

    // Only the group name is checked here, since no entry body is sent.
    if (!isValidGroupName(groupName)) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST.getCode(), "Illegal length of groupName"));
      return;
    }

    try {
      ServiceProxy serviceProxy = RpcUtils.getServiceProxy(false);

      JSONObject input = new JSONObject();
      input.put("textdataGroupName", groupName);
      input.put("textdataId", entryId);
      input.put("appId", "@app");

      // Shares UpdateEntryHandler, so delete success and failure reach the caller exactly as an
      // update's would.
      serviceProxy.call("textdata.delete", input, new UpdateEntryHandler(callback));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  private static boolean isValidGroupName(String name) {
    // A non-null name of up to 32 characters passes, including the empty string; 33 characters
    // fails.
    return name != null && name.length() <= 32;
  }

  // The allowed entry size depends on the SDK mode.
  private static boolean isValidEntry(TextdataEntry entry) {
    // The limit is strict, so in restricted mode a 399-character JSON passes and a 400-character
    // one fails; otherwise the bound is 2047 characters.
    return entry.toJsonObject().toString().length() < (SdkUtils.isRestricted() ? 400 : 2048);
  }
}
