// Stand-in for the market app's in-app billing service (billing API version 3), which a phone binds
// through "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: billing is
// supported, nothing is owned, no product has details, and every purchase is declined.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * The service behind the binder handed to onServiceConnected. No market app answers the bind
		 * here, so a binder that carries no service gets the unpaid market.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface service = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
			return service instanceof IInAppBillingService ? (IInAppBillingService) service : new Unpaid();
		}
	}

	class Unpaid extends Stub {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return answer;
		}

		/** Declined: answered as a checkout the buyer cancelled (1). */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 1);
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return answer;
		}

		/** Nothing is owned, so nothing can be consumed (8). */
		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 8;
		}
	}
}
