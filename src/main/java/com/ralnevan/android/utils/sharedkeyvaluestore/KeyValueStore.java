package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.DebugLog;

/**
 * This app's part of the shared store: texts kept by key in the app's shared preferences. Other
 * apps signed with the same key read and write them through SharedKeyValueStoreService.
 */
public class KeyValueStore
{
  /**
   * The one preferences file every key lives in. Values stored under another name are not seen
   * here, and get then returns an empty Value.
   */
  private static final String PREFERENCES_NAME = "com.ralnevan.shared.keyvaluestore";
  private final SharedPreferences preferences;

  public KeyValueStore(Context context)
  {
    this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored Value, whose hasContent() is true, or an empty Value when the key was
   * never set.
   */
  public Value get(String key)
  {
    // A null default tells a key that was never set apart from one set to the empty text.
    String text = this.preferences.getString(key, null);
    DebugLog.debug("KeyValueStore", "get:" + key + ":" + text);
    if (text == null)
      return new Value();
    // Any stored text counts as content, even the empty string. Only a missing key gives the plain
    // Value.
    Value value = new Value() {
      @Override
      public boolean hasContent() {
        return true;
      }
    };
    value.text = text;
    return value;
  }

  public void set(String key, Value value)
  {
    DebugLog.debug("KeyValueStore", "set:" + key + ":" + value.getText());
    // commit writes before it returns, so the calling thread waits for the write.
    this.preferences.edit().putString(key, value.getText()).commit();
  }

  /**
   * Looks the key up off the main thread; the callback gets the Value on the main thread.
   */
  public void get(String key, Callback callback)
  {
    // Each call starts its own thread, so concurrent lookups do not queue behind one another.
    new Task(this, key, callback).start();
  }

  public interface Callback
  {
    public void onResult(Value value);
  }

  /**
   * One asynchronous lookup. Its result runnable is DeliverResult.
   */
  static class Task
    extends Thread
  {
    final KeyValueStore store;
    final String key;
    final Callback callback;
    /**
     * Bound to the main looper, so onResult runs on the main thread whichever thread called get.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    Task(KeyValueStore store, String key, Callback callback)
    {
      this.store = store;
      this.key = key;
      this.callback = callback;
    }

    @Override
    public void run()
    {
      // The read itself runs on this worker thread. Only the delivery of the result is posted.
      this.handler.post(new DeliverResult(this, this.store.get(this.key)));
    }
  }

  /**
   * Runnable that hands one result Value to the task's callback.
   */
  static final class DeliverResult
    implements Runnable
  {
    final KeyValueStore.Task task;
    final Value value;

    DeliverResult(KeyValueStore.Task task, Value value)
    {
      this.task = task;
      this.value = value;
    }

    @Override
    public final void run()
    {
      this.task.callback.onResult(this.value);
    }
  }
}
