package com.garbevan.api.manager;

import android.app.Activity;
import android.content.Context;

import com.garbevan.Garbevan;
import com.garbevan.purchase.GooglePlayBillingManager;
import com.garbevan.purchase.SuspendedPurchaseListener;

/**
 * Hands store calls to the billing manager of the market the store was set up for. Only Google Play
 * has one; before setup, and for other markets, nothing is sold.
 */
public class StoreManager {

	private static StoreManager instance = new StoreManager();
	public static StoreManager getInstance() {
		return instance;
	}

	private Garbevan.MarketType marketType;

	private StoreManager() {
	}

	public void setup(Context context, Garbevan.MarketType marketType, SuspendedPurchaseListener listener) {
		this.marketType = marketType;
		if (marketType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().setup(context, listener);
		}
	}

	public void restore() {
		if (marketType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().restore();
		}
	}

	public void purchase(Activity activity, String productId, Garbevan.PurchaseListener listener) {
		if (marketType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().purchase(activity, productId, listener);
		} else {
			listener.onFailure("The store is not available for market " + marketType + ".");
		}
	}

	public void finalizeIncompleteTransactions() {
		if (marketType == Garbevan.MarketType.GooglePlay) {
			GooglePlayBillingManager.getInstance().finalizeIncompleteTransactions();
		}
	}
}
