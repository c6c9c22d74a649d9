/*
 * Two maps keyed by SKU, filled through IabHelper's package-private add methods and read through
 * the public getters. A later entry for the same SKU replaces the earlier one, and an unknown SKU
 * yields null.
 */
package com.lannetro.lightbike2.billing.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Owned purchases and product details, keyed by SKU, as one inventory query found them.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	Set<String> getOwnedSkus() {
		// Returns the map's live key view, not a copy; querySkuDetails copies it into its own set.
		return purchaseMap.keySet();
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
