/*
 * Connects Google Play in-app billing through IabHelper to Garbevan item granting and to Unity's
 * "Product Purchaser" object. onCreate starts the helper setup. After login sync, an inventory
 * query consumes every owned consumable or grants every owned non-consumable, then loads prices.
 * Purchases are launched on the main thread, and their results return through onActivityResult
 * into mPurchaseFinishedListener. A consumable is granted and reported to Unity only once its
 * consumption succeeds. Prices live in iabItemPrice, filled from Preferences when saved under a
 * day ago, otherwise by a background task that also saves them.
 */
package com.lannetro.lightbike2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lannetro.lightbike2.billing.IABItems;
import com.lannetro.lightbike2.billing.util.IabException;
import com.lannetro.lightbike2.billing.util.IabHelper;
import com.lannetro.lightbike2.billing.util.IabResult;
import com.lannetro.lightbike2.billing.util.Inventory;
import com.lannetro.lightbike2.billing.util.Purchase;
import com.lannetro.lightbike2.billing.util.SkuDetails;
import com.garbevan.ItemOwnership;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that links Google Play in-app billing through IabHelper with Garbevan item ownership and
 * reports purchase results to Unity.
 */
public class LightBike2Activity extends BaseLightBike2Activity {

	/**
	 * Request code passed to every launchPurchaseFlow call, so the purchase result comes back
	 * through onActivityResult for iabHelper to handle.
	 */
	private static final int RC_REQUEST = 10001;
	/**
	 * Id that onCreateDialog maps to the unsupported-billing dialog and that showNotSupportDialog
	 * requests.
	 */
	private static final int NOT_SUPPORT_DIALOG_ID = 1;

	/**
	 * Bound to the main looper so purchase flows and dialogs run on the UI thread whichever thread
	 * calls the public entry points.
	 */
	private Handler mainHandler;
	private IabHelper iabHelper;
	/**
	 * Price cache keyed by SKU; while empty, updateProductPrices still tries to load it and
	 * getProductPrice answers "0".
	 */
	private Map<String, String> iabItemPrice = new HashMap<String, String>();
	/**
	 * Set once and never cleared, so an activity instance starts at most one price fetch, even if
	 * that fetch fails.
	 */
	private FetchProductPricesTask fetchProductPricesTask;

	/** Listener that's called when we finish querying the items and subscriptions we own */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			printLog("QueryInventory finished. Result: " + result + " Inventory: " + inventory, Log.ERROR);

			// On failure nothing is consumed or granted, and prices are not loaded on this path
			// either.
			if (result.isFailure()) {
				printLog("Failed to query inventory.", Log.INFO);
				return;
			}

			printLog("Success to query inventory.", Log.INFO);

			// Acts only on items with both SKU details and a purchase whose state is 0;
			// consumables are granted later by mConsumeFinishedListener, non-consumables here with
			// no Unity message.
			for (IABItems item : IABItems.values()) {
				SkuDetails sku = inventory.getSkuDetails(item.getValue());
				Purchase purchase = inventory.getPurchase(item.getValue());
				if (sku != null && purchase != null && purchase.getPurchaseState() == 0) {
					printLog(item.getValue() + " " + sku.toString() + purchase.toString(), Log.WARN);
					if (item.isConsumable()) {
						iabHelper.consumeAsync(inventory.getPurchase(item.getValue()), mConsumeFinishedListener);
					} else {
						Garbevan.acquireItem(item.getItemID(), item.getQuantity(), mAcquireItemListener);
					}
				} else {
					printLog(item.getValue() + " is null.", Log.INFO);
				}
			}

			// Runs after every successful query, including one that finds no purchases.
			updateProductPrices();

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			printLog("Purchase finished. Result: " + result + " Purchase: " + purchase, Log.ERROR);

			// Unity receives the failure with an empty argument, so it cannot tell which product
			// failed.
			if (result.isFailure()) {
				printLog("Result " + result.getMessage(), Log.WARN);
				UnityPlayer.UnitySendMessage("Product Purchaser", "OnFailedToPurchase", "");
				return;
			}

			IABItems item = IABItems.valueOfIABItems(purchase.getSku());
			printLog(new StringBuffer().append("Success purchase ").append(item.getValue()).append(". Is consumable? ")
					.append(item.isConsumable()).toString(), Log.WARN);

			// For a consumable, granting and the Unity success message wait until Google Play
			// confirms consumption in mConsumeFinishedListener.
			if (item.isConsumable()) {
				iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else {
				Garbevan.acquireItem(item.getItemID(), item.getQuantity(), mAcquireItemListener);
				UnityPlayer.UnitySendMessage("Product Purchaser", "OnProductPurchased", purchase.getSku());
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			printLog("Consume finished. Result: " + result + " Purchase: " + purchase, Log.ERROR);

			// A failed consume grants nothing and leaves the purchase owned, so the next inventory
			// query finds it and tries consuming it again.
			if (result.isFailure()) {
				printLog(purchase.getSku() + " couldn't be consumed.", Log.WARN);
				return;
			}

			IABItems item = IABItems.valueOfIABItems(purchase.getSku());
			Garbevan.acquireItem(item.getItemID(), item.getQuantity(), mAcquireItemListener);
			UnityPlayer.UnitySendMessage("Product Purchaser", "OnProductPurchased", purchase.getSku());
			printLog(purchase.getSku() + " is consumed.", Log.WARN);

		}
	};

	// Listener for the result of acquiring an item on Garbevan.
	Garbevan.AcquireItemListener mAcquireItemListener = new Garbevan.AcquireItemListener() {
		@Override
		public void onSuccess(List<ItemOwnership> ownerships) {
			// Nop
		}

		@Override
		public void onMerged() {
			// Nop
		}

		@Override
		public void onFailure(GarbevanError error) {
			// Nop
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainHandler = new Handler(getMainLooper());
		// Setup runs asynchronously and its result is only logged; queries and purchase flows
		// started before it completes go to the helper unready.
		iabHelper = new IabHelper(this, Native.getValue2());
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				printLog("IAB Setup finished.", Log.ERROR);

				if (result.isFailure()) {
					printLog("IabHelper setup is failed.", Log.WARN);
				} else {
					printLog("IabHelper setup is success.", Log.WARN);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		iabHelper.dispose();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Ids other than NOT_SUPPORT_DIALOG_ID keep whatever dialog the superclass builds.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {

		case NOT_SUPPORT_DIALOG_ID:
			dialog = createNotSupportDialog();
			break;

		default:
			break;

		}
		return dialog;
	}

	private void showNotSupportDialog() {
		// Posted because showDialog must run on the UI thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(NOT_SUPPORT_DIALOG_ID);
			}
		});
	}

	private Dialog createNotSupportDialog() {
		printLog("createNotSupportDialog", Log.WARN);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.not_support));
		return dialog.create();
	}

	/**
	 * Loads prices at most once per cache fill: e.g. prices saved 23 hours ago are read from
	 * Preferences, but after 25 hours a background fetch starts unless one already exists.
	 */
	private void updateProductPrices() {

		if (iabItemPrice.size() != 0) {
			return;
		}

		if (Preferences.hasLatestPrice(this, System.currentTimeMillis())) {
			iabItemPrice = Preferences.getProductPrices(this);
		} else {
			if (fetchProductPricesTask == null) {
				fetchProductPricesTask = new FetchProductPricesTask();
				fetchProductPricesTask.execute();
			}
		}

	}

	@Override
	public void launchMerchandiseDetail(final String productId) {
		printLog("launchMerchandiseDetail() " + productId, Log.ERROR);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					iabHelper.launchPurchaseFlow(LightBike2Activity.this, productId, RC_REQUEST,
							mPurchaseFinishedListener, "");
				} catch (IllegalStateException e) {
					// An IllegalStateException from the helper is only logged, so Unity gets
					// neither a success nor a failure message.
					printLog(e.getMessage(), 8);
				}
			}
		});
	}

	@Override
	public void purchaseProduct(final String productId) {
		printLog("purchaseProduct() " + productId, Log.ERROR);
		// A null id reports a purchase with an empty SKU to Unity and launches no flow.
		if (productId != null) {

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						iabHelper.launchPurchaseFlow(LightBike2Activity.this, productId, RC_REQUEST,
								mPurchaseFinishedListener, "");
					} catch (IllegalStateException e) {
						printLog(e.getMessage(), 8);
					}
				}
			});

		} else {
			UnityPlayer.UnitySendMessage("Product Purchaser", "OnProductPurchased", "");
		}

	}

	/**
	 * @param productId
	 * @return 積。product_idが<tt>IABItems</tt>と一致しなければ<tt>-1</tt>を返す。
	 */
	@Override
	public int getMultipleOfMerchandise(String productId) {
		IABItems item = IABItems.valueOfIABItems(productId);
		// Quantity granted for the product, e.g. an item configured with quantity 5 returns 5.
		return (item != null) ? item.getQuantity() : -1;
	}

	public String getProductPrice(String product_id) {
		printLog("getProductPrice() " + product_id, Log.ERROR);
		// "0" covers both prices not loaded yet and SKUs missing from the cache.
		return iabItemPrice.containsKey(product_id) ? iabItemPrice.get(product_id) : "0";
	}

	public String getProductPriceLocale(String product_id) {
		printLog("getProductPriceLocale() " + product_id, Log.ERROR);
		return "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		printLog(new StringBuffer().append("onActivityResult(").append(requestCode).append(",").append(resultCode)
				.append(",").append(data).toString(), Log.WARN);
		// The helper claims the results for its own purchase flow and passes them to
		// mPurchaseFinishedListener; any other result goes to the superclass.
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			printLog("onActivityResult handled by IABUtil.", Log.INFO);
		}
	}

	@Override
	public void onUserDidLoginWithDataSynced() {
		// Login sync is the trigger for restoring owned items and loading prices.
		iabHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/**
	 * Runs the blocking queryInventory off the main thread, caches each returned price and saves
	 * all of them with the current time; on IabException nothing is saved.
	 */
	private class FetchProductPricesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {

			try {
				List<String> items = new ArrayList<String>();
				for (IABItems item : IABItems.values()) {
					items.add(item.getValue());
				}
				// True asks for SKU details of the listed items, which carry the prices, besides
				// the owned purchases.
				Inventory inventory = iabHelper.queryInventory(true, items);
				for (IABItems item : IABItems.values()) {
					SkuDetails sku = inventory.getSkuDetails(item.getValue());
					if (sku != null) {
						iabItemPrice.put(sku.getSku(), sku.getPrice());
					}
				}
				Preferences.saveProductPrices(LightBike2Activity.this, System.currentTimeMillis(), iabItemPrice);
			} catch (IabException e) {
				e.printStackTrace();
			}
			return null;

		}
	}

}
