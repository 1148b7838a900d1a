// Stand-in for Google Play's in-app billing (v3) service interface, which cannot be had here.
// Stub.asInterface hands back a binder that already is an IInAppBillingService (a test can bind a
// paid one); for anything else, null included, it gives a service that owns nothing and refuses
// to sell.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService) return (IInAppBillingService) binder;
			return new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** Owns no items; every purchase is refused with response code 3 (billing unavailable). */
		private static final class Unpaid extends Stub {

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type,
					String continuationToken) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 0);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				return bundle;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 3);
				return bundle;
			}
		}
	}
}
