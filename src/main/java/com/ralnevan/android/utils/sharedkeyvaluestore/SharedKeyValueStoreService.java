/*
 * Exposes a bound Android service whose binder lets other processes get, set and test string-keyed
 * Value entries. Each call compares the calling UID's signatures with this app's. On a match it
 * opens a KeyValueStore over the application context and forwards the call. On a mismatch, get
 * returns a default Value, set does nothing and has returns false.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.ralnevan.android.utils.DebugLog;

public class SharedKeyValueStoreService extends Service
{
  /**
   * One binder instance is returned for every bind, and each of its methods builds its own
   * KeyValueStore per call.
   */
  private final IKeyValueStore.Stub binder = new IKeyValueStore.Stub() {
    @Override
    public final Value get(String key) throws RemoteException {
      DebugLog.debug("SharedKeyValueStoreService", "get:" + key);
      KeyValueStore store = new KeyValueStore(SharedKeyValueStoreService.this.getApplicationContext());
      // only callers signed with the same certificate may use the store
      int i = Binder.getCallingUid();
      int j = Process.myUid();
      DebugLog.debug("SharedKeyValueStoreService", "caller:" + i + ", self:" + j);
      // checkSignatures returns 0, PackageManager.SIGNATURE_MATCH, only when the signatures of
      // both UIDs match; any other result is treated as a refusal.
      boolean bool = getApplicationContext().getPackageManager().checkSignatures(i, j) == 0;
      if (!bool) Log.v("SharedKeyValueStoreService", "Signature didn't match");
      return bool ? store.get(key) : new Value();
    }

    @Override
    public final void set(String key, Value value) throws RemoteException {
      // The value is dereferenced for logging before the check, so a null value throws here.
      DebugLog.debug("SharedKeyValueStoreService", "set:" + key + ":" + value.getText());
      KeyValueStore store = new KeyValueStore(SharedKeyValueStoreService.this.getApplicationContext());
      int i = Binder.getCallingUid();
      int j = Process.myUid();
      DebugLog.debug("SharedKeyValueStoreService", "caller:" + i + ", self:" + j);
      boolean bool = getApplicationContext().getPackageManager().checkSignatures(i, j) == 0;
      if (!bool) Log.v("SharedKeyValueStoreService", "Signature didn't match");
      if (bool)
        store.set(key, value);
    }

    @Override
    public final boolean has(String key)
      throws RemoteException
    {
      DebugLog.debug("SharedKeyValueStoreService", "has:" + key);
      int i = Binder.getCallingUid();
      int j = Process.myUid();
      DebugLog.debug("SharedKeyValueStoreService", "caller:" + i + ", self:" + j);
      boolean bool = getApplicationContext().getPackageManager().checkSignatures(i, j) == 0;
      if (!bool) Log.v("SharedKeyValueStoreService", "Signature didn't match");
      // Calls this binder's own get, which repeats the signature check and logging, and reports
      // hasContent of the Value it returns.
      return bool ? get(key).hasContent() : false;
    }
  };

  @Override
  public IBinder onBind(Intent intent)
  {
    DebugLog.debug("SharedKeyValueStoreService", "onBind:" + intent);
    return this.binder;
  }
}
