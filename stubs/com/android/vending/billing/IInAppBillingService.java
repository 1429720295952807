// Stand-in for the Play Store's in-app billing service interface (com.android.vending.billing.IInAppBillingService).
// Written from the app's callers; only local (in-process) binders are supported, there is no onTransact marshalling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** Answers RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST (skus owned of itemType, "inapp" or "subs"). */
    Bundle getPurchases(int apiVersion, String packageName, String itemType, String continuationToken)
            throws RemoteException;

    /** Answers RESPONSE_CODE and DETAILS_LIST (JSON strings with productId and price). */
    Bundle getSkuDetails(int apiVersion, String packageName, String itemType, Bundle skusBundle)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service object behind a binder of this process; null for a null or foreign binder. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null; // no remote proxy in this stand-in
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
