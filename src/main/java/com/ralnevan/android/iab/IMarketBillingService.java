package com.ralnevan.android.iab;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play Store's billing service, version 2, bound by the action
 * "com.android.vending.billing.MarketBillingService.BIND": one call, which takes a request
 * bundle and answers with a response bundle.
 */
public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /**
     * Base of the service's side.
     */
    public abstract static class Stub extends Binder implements IMarketBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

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
        public static IMarketBillingService asInterface(final IBinder binder) {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            // Same protocol as the proxy in IInAppBillingService, but for the service's single
            // call.
            return new IMarketBillingService() {
                @Override
                public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Marks the bundle as non-null, the same flag the reply carries. request
                        // itself must not be null, since writeToParcel is called on it.
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                        // sendBillingRequest is the service's first call, so its code is
                        // FIRST_CALL_TRANSACTION itself.
                        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                        reply.readException();
                        // A leading 0 means the service returned a null bundle.
                        return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        // Recycled even when the call throws; neither parcel may be used after
                        // this.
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
