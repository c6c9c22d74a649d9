// Stand-in for the market app's billing service (billing API version 2), which a phone binds through
// "com.android.vending.billing.MarketBillingService.BIND" and which answers later by broadcasts. It
// answers unpaid, at once and without broadcasts: billing is supported, nothing is owned, and every
// purchase is declined.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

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
		public static IMarketBillingService asInterface(IBinder binder) {
			IInterface service = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
			return service instanceof IMarketBillingService ? (IMarketBillingService) service : new Unpaid();
		}
	}

	class Unpaid extends Stub {
		/** A purchase is declined as a checkout the buyer cancelled (1); every other request is OK (0). */
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")) ? 1 : 0);
			return answer;
		}
	}
}
