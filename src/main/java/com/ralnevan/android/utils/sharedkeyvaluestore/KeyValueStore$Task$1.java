package com.ralnevan.android.utils.sharedkeyvaluestore;

/**
 * Runnable that hands one result Value to the task's callback.
 */
final class KeyValueStore$Task$1
  implements Runnable
{
  final KeyValueStore.Task task;
  final Value value;

  KeyValueStore$Task$1(KeyValueStore.Task paramTask1, Value paramValue)
  {
    this.task = paramTask1;
    this.value = paramValue;
  }

  @Override
  public final void run()
  {
    this.task.callback.onResult(this.value);
  }
}
