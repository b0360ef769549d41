package com.ralnevan.android.social.kr;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Provides APIs for processing textdata entries.
 */
public final class Textdata {

  /** Listener used to observe getEntries completion event. */
  public interface OnGetEntriesComplete {
    /**
     * Called when getEntries operation successfully completed.
     *
     * @param result
     *          list of entries in the group
     */
    void onSuccess(ArrayList<TextdataEntry> result);

    /**
     * Called when an error occurred during getEntries operation.
     *
     * @param error
     *          error object
     */
    void onError(com.ralnevan.android.Error error);
  }

  /**
   * A method to get the entries of the specified group.
   *
   * @param groupName
   *          name of the group
   * @param ids
   *          IDs of entries to be fetched
   * @param listener
   *          listener instance
   */
  public static void getEntries(String groupName, ArrayList<String> ids, final OnGetEntriesComplete listener) {
    // Delegates to the jp Textdata API and converts each result into the kr TextdataEntry type.
    // The listener is invoked without a null check, so it must not be null.
    com.ralnevan.android.social.jp.Textdata.getEntries(groupName, ids, new com.ralnevan.android.social.jp.Textdata.OnGetEntriesComplete() {
      @Override
      public void onSuccess(ArrayList<com.ralnevan.android.social.jp.Textdata.TextdataEntry> result) {
        // Order is preserved, and an empty result yields an empty list.
        ArrayList<TextdataEntry> entries = new ArrayList<TextdataEntry>();
        for (com.ralnevan.android.social.jp.Textdata.TextdataEntry jpEntry : result) {
          TextdataEntry entry = new TextdataEntry();
          // The copy goes through the JSON form, so only fields that toJsonObject writes and
          // setFromJson reads carry over.
          entry.setFromJson(jpEntry.toJsonObject());
          entries.add(entry);
        }
        listener.onSuccess(entries);
      }

      @Override
      public void onError(com.ralnevan.android.Error error) {
        listener.onError(error);
      }
    });
  }

  /** Listener used to observe createEntry completion event. */
  public interface OnCreateEntryComplete {
    /**
     * Called when createEntry operation successfully completed.
     *
     * @param result
     *          the created entry
     */
    void onSuccess(TextdataEntry result);

    /**
     * Called when an error occurred during createEntry operation.
     *
     * @param error
     *          error object
     */
    void onError(com.ralnevan.android.Error error);
  }

  /**
   * A method to create the entry of the specified group.
   *
   * @param groupName
   *          name of the group
   * @param entry
   *          entry to be created
   * @param listener
   *          listener instance
   */
  public static void createEntry(String groupName, final TextdataEntry entry, final OnCreateEntryComplete listener) {
    // The kr entry extends the jp entry, so it is passed through unchanged. Only the result needs
    // converting.
    com.ralnevan.android.social.jp.Textdata.createEntry(groupName, entry, new com.ralnevan.android.social.jp.Textdata.OnCreateEntryComplete() {
      @Override
      public void onSuccess(com.ralnevan.android.social.jp.Textdata.TextdataEntry result) {
        TextdataEntry createdEntry = new TextdataEntry();
        createdEntry.setFromJson(result.toJsonObject());
        listener.onSuccess(createdEntry);
      }

      @Override
      public void onError(com.ralnevan.android.Error error) {
        listener.onError(error);
      }
    });
  }

  /** Listener used to observe updateEntry and deleteEntry completion event. */
  public interface OnUpdateEntryComplete {
    /**
     * Called when updateEntry or deleteEntry operation successfully completed.
     */
    void onSuccess();

    /**
     * Called when an error occurred during updateEntry or deleteEntry operation.
     *
     * @param error
     *          error object
     */
    void onError(com.ralnevan.android.Error error);
  }

  /**
   * A method to update the specified entry of the specified group.
   *
   * @param groupName
   *          The name of the group
   * @param entryId
   *          The id of the entry to be updated
   * @param entry
   *          the entry with new values
   * @param listener
   *          listener instance
   */
  public static void updateEntry(String groupName, String entryId, TextdataEntry entry,
                                 final OnUpdateEntryComplete listener) {
    // Pure pass-through of both outcomes. The listener must not be null.
    com.ralnevan.android.social.jp.Textdata.updateEntry(groupName, entryId, entry, new com.ralnevan.android.social.jp.Textdata.OnUpdateEntryComplete() {
      @Override
      public void onSuccess() {
        listener.onSuccess();
      }

      @Override
      public void onError(com.ralnevan.android.Error error) {
        listener.onError(error);
      }
    });
  }

  /**
   * A method to delete the specified entry of the specified group.
   *
   * @param groupName
   *          name of the group
   * @param entryId
   *          id of the entry to be deleted
   * @param listener
   *          listener instance
   */
  public static void deleteEntry(String groupName, String entryId, final OnUpdateEntryComplete listener) {
    // Shares OnUpdateEntryComplete with updateEntry, and the listener must not be null.
    com.ralnevan.android.social.jp.Textdata.deleteEntry(groupName, entryId, new com.ralnevan.android.social.jp.Textdata.OnUpdateEntryComplete() {
      @Override
      public void onSuccess() {
        listener.onSuccess();
      }

      @Override
      public void onError(com.ralnevan.android.Error error) {
        listener.onError(error);
      }
    });
  }

  /** Class that holds an entry that belongs to the group. */
  public static class TextdataEntry extends com.ralnevan.android.social.jp.Textdata.TextdataEntry {
    /**
     * Creates an {@link TextdataEntry} object from {@link JSONObject}.
     *
     * @param jsonObj
     *          {@link JSONObject} which represents the textdata entry.
     * @return {@link TextdataEntry} built from {@link JSONObject}.
     */
    public static TextdataEntry createFromJson(JSONObject jsonObj) {
      // Builds a kr entry using the inherited setFromJson parsing.
      TextdataEntry entry = new TextdataEntry();
      entry.setFromJson(jsonObj);
      return entry;
    }
  }
}
