/*
 * Stand-in for Google Play's in-app billing v3 AIDL interface
 * (com.android.vending.billing.IInAppBillingService), which this machine does not have.
 * Hand-written and trimmed to the calls billing2.BillingHelper makes; local Stub only
 * (no Proxy, no transact), so it works only in-process, e.g. with LocalBillingStore.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind binder; null for a null or non-local binder. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where an AIDL-generated Stub would wrap it in a
            // Proxy that forwards calls through transact.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
