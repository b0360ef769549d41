package com.ralnevan.android.iab;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play Store's billing service, version 3, bound by the action
 * "com.android.vending.billing.InAppBillingService.BIND". Only the call for the buy intent is
 * used; it is the service's third.
 */
public interface IInAppBillingService extends IInterface {

    /**
     * The proxy writes the arguments in this order, and the service reads them by position.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * Base of the service's side.
     */
    public abstract static class Stub extends Binder implements IInAppBillingService {
        /**
         * Must equal the service's interface name, or the service rejects the call's token.
         */
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The bound service: itself when it runs in this process, else a proxy that makes the call
         * as a transaction.
         */
        public static IInAppBillingService asInterface(final IBinder binder) {
            // This is non-null only for a Binder in this process that attached this descriptor.
            // Any other binder gets the proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new IInAppBillingService() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(apiVersion);
                        data.writeString(packageName);
                        data.writeString(sku);
                        data.writeString(type);
                        data.writeString(developerPayload);
                        // FIRST_CALL_TRANSACTION + 2 is the code of the service's third call. It
                        // must match the service's method order, not the order here.
                        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0);
                        // Rethrows an exception the service wrote into the reply, before any
                        // result is read.
                        reply.readException();
                        // A leading 0 means the service returned a null bundle.
                        return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
