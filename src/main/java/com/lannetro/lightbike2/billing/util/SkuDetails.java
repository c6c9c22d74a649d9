package com.lannetro.lightbike2.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the billing service; the price is formatted in the buyer's currency.
 */
public class SkuDetails {
	private final String sku;
	private final String price;
	private final String json;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.getString("price");
		this.json = json;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
