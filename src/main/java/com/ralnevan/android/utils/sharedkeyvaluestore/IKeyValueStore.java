/*
 * Carries get, set and has calls on a key-value store across processes through Binder. A caller
 * gets an IKeyValueStore from asInterface. For a remote binder, each Proxy call writes the
 * interface token and the key, plus a presence flag and the Value for set, into a Parcel and
 * transacts with the matching code. Stub.onTransact reads the same fields in the same order, runs
 * the concrete method and writes the result back. Both sides must agree on field order and codes,
 * or each misreads the other's Parcel.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The shared store's binder interface, as the AIDL compiler would write it: Stub is the service's
 * side, Stub.Proxy the caller's side in another app.
 */
public interface IKeyValueStore
  extends IInterface
{
  public Value get(String key) throws RemoteException;

  public void set(String key, Value value) throws RemoteException;

  public boolean has(String key) throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements IKeyValueStore
  {
    static final String DESCRIPTOR = "com.ralnevan.android.utils.sharedkeyvaluestore.IKeyValueStore";
    /**
     * The codes run one after another from FIRST_CALL_TRANSACTION, so inserting a method in
     * between renumbers the ones after it.
     */
    static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_set = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_has = IBinder.FIRST_CALL_TRANSACTION + 2;

    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds it and
      // same-process callers skip the Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * The store itself when the binder is in this process, else a proxy that calls it.
     */
    public static IKeyValueStore asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IKeyValueStore)
        return (IKeyValueStore) local;
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code) {
      case TRANSACTION_get: {
        // Throws SecurityException when the token that Proxy wrote first does not match
        // DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        Value result = get(data.readString());
        reply.writeNoException();
        // A null result is sent as a single int 0. Otherwise it is a 1 followed by the parcelled
        // Value, which is what Proxy.get reads back.
        if (result != null) {
          reply.writeInt(1);
          result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_set: {
        data.enforceInterface(DESCRIPTOR);
        String key = data.readString();
        // Mirrors Proxy.set: a 0 flag means a null value, so no Value follows in the Parcel.
        Value value = (data.readInt() != 0) ? Value.CREATOR.createFromParcel(data) : null;
        set(key, value);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_has: {
        data.enforceInterface(DESCRIPTOR);
        boolean result = has(data.readString());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      }
      // Codes not handled above go to Binder, which answers its own system transactions and
      // returns false for the rest.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IKeyValueStore
    {
      private final IBinder remote;

      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }

      @Override
      public Value get(String key) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(key);
          this.remote.transact(TRANSACTION_get, data, reply, 0);
          // Rethrows an exception that the service wrote into the reply, so it must run before the
          // result is read.
          reply.readException();
          return (reply.readInt() != 0) ? Value.CREATOR.createFromParcel(reply) : null;
        } finally {
          // Both Parcels come from a pool, and recycling them in finally returns them even when
          // transact throws.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void set(String key, Value value) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(key);
          if (value != null) {
            data.writeInt(1);
            value.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.remote.transact(TRANSACTION_set, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean has(String key) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(key);
          this.remote.transact(TRANSACTION_has, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
