/*
 * Wraps a bound connection to the billing service. startSetup binds and asks whether v3 is
 * supported, setting the setupDone flag and the service binder that later calls share.
 * launchPurchaseFlow, queryInventory, queryInventoryAsync and consumeAsync all check that flag
 * first. A purchase runs in two halves: launchPurchaseFlow records a request code and listener,
 * and the hosting activity must pass its activity results to handleActivityResult, which verifies
 * the signature and builds the Purchase. The async methods run the blocking binder work on a new
 * thread and post the outcome through a main-looper handler. dispose unbinds and drops any pending
 * purchase listener.
 */
package com.lannetro.lightbike2.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the market's in-app billing service (API version 3): setup, owned purchases and product
 * details, the purchase flow and consumption. A purchase counts only when its signature verifies
 * under the app's public key. Calls other than startSetup and dispose throw IllegalStateException
 * until setup has succeeded.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Package-private because IabResult compares against it in isFailure. The helper's own codes
	 * below are negative, which keeps them apart from the service's responses.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String publicKeyBase64;
	/**
	 * Bound to the main looper, so async results reach listeners on the UI thread whichever thread
	 * did the work.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ServiceConnection serviceConnection;
	private IInAppBillingService service;
	private boolean setupDone;
	/**
	 * Together with purchaseListener, this holds the one outstanding purchase flow. A new launch
	 * overwrites the code and listener of any earlier flow.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so binding and unbinding are not tied to the lifetime of
		// the caller's activity.
		this.context = context.getApplicationContext();
		this.publicKeyBase64 = base64PublicKey;
	}

	/**
	 * The listener is called once. It is called synchronously when bindService refuses, and later
	 * from onServiceConnected otherwise. setupDone becomes true only for response 0. For example,
	 * response 3 leaves it false and reports "Billing v3 is not supported."
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					setupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response,
							setupDone ? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// The connection is kept only when binding was accepted, so dispose unbinds only a
		// connection that exists.
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = connection;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Can be called more than once; a second call finds no connection and only resets fields.
	 * Afterwards checkSetupDone throws until startSetup succeeds again.
	 */
	public void dispose() {
		setupDone = false;
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
		purchaseListener = null;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// On a non-zero response the listener gets that code with a null purchase. No flow
			// state is recorded, so a later handleActivityResult returns false.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The code and listener are stored before the intent is started so that
			// handleActivityResult can match the result. If sending fails, the listener is cleared
			// again so that a stray result is not taken for this flow.
			this.requestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Finishes the purchase flow with the market's answer; returns false for results the flow did
	 * not ask for.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false without touching any state when no flow is pending or the code differs,
		// leaving the result to the activity. The listener is cleared before any callback, so each
		// flow reports exactly once.
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0 and goes on to the signature check. A null
		// data intent yields -1002.
		int response = data != null ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) : IABHELPER_BAD_RESPONSE;
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Verification comes before parsing, so data that fails the signature check never becomes
		// a Purchase.
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Blocking: the owned purchases and, when asked, the details of those and of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Owned purchases are queried first, then details for the owned SKUs plus moreSkus. Any
		// non-zero code is thrown inside an IabException. RemoteException maps to -1001 and
		// JSONException maps to -1002.
		checkSetupDone("queryInventory");
		try {
			Inventory inventory = new Inventory();
			int response = queryPurchases(inventory);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
			}
			if (querySkuDetails) {
				response = querySkuDetails(inventory, moreSkus);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(new IabResult(response, "Error refreshing inventory (querying prices of items)."));
				}
			}
			return inventory;
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
	}

	/**
	 * Runs queryInventory(true, null) on a worker thread and reports on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// This check runs on the caller's thread, so a helper that is not set up throws
		// IllegalStateException at once instead of reporting to the listener.
		checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					// With null moreSkus, details are fetched only for owned items. On failure the
					// inventory stays null and the result carries the exception's code.
					inventory = queryInventory(true, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult queryResult = result;
				final Inventory queried = inventory;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(queryResult, queried);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes the purchase on a worker thread and reports on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The consumption is identified by the purchase's token, not its SKU. The SKU
					// only appears in the message.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
							: "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult consumeResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Each purchase-data entry pairs with the signature at the same index. Entries that fail
	 * verification are logged and left out, so the inventory can hold fewer purchases than the
	 * service listed while the return is still 0.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < purchaseDataList.size(); i++) {
			if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				inventory.addPurchase(new Purchase(purchaseDataList.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed, not added: " + purchaseDataList.get(i));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// The LinkedHashSet drops duplicates and keeps order. For example, owned {a} with moreSkus
		// [a, b] gives the query [a, b]. An empty set returns 0 without calling the service.
		Set<String> skus = new LinkedHashSet<String>(inventory.getOwnedSkus());
		if (moreSkus != null) {
			skus.addAll(moreSkus);
		}
		if (skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True when signature is the SHA1withRSA signature of signedData under the app's public key.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// A null key, null data or null signature returns false without any check. Malformed
		// Base64 makes Base64.decode throw IllegalArgumentException, which is caught below as a
		// failed check.
		if (publicKeyBase64 == null || signedData == null || signature == null) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Purchase signature could not be checked: " + e);
			return false;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Purchase signature could not be checked: " + e);
			return false;
		}
	}
}
