/*
 * Parses the signed purchase JSON once in the constructor and keeps the raw text for toString.
 * productId and purchaseToken are required, so a missing one throws JSONException, while a missing
 * purchaseState defaults to 0.
 */
package com.lannetro.lightbike2.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (its signed purchase data).
 */
public class Purchase {
	private final String sku;
	private final int purchaseState;
	private final String token;
	private final String originalJson;

	Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.getString("productId");
		purchaseState = o.optInt("purchaseState");
		token = o.getString("purchaseToken");
		originalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return sku;
	}

	/** 0 purchased, 1 cancelled, 2 refunded. */
	public int getPurchaseState() {
		return purchaseState;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
