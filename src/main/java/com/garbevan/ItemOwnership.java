/*
 * Holds an item ID and its count, read from server JSON or built directly.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

/**
 * How many of an item the user holds: {item_id, quantity}.
 */
public class ItemOwnership {
	private String mItemId;
	private int mQuantity;

	public ItemOwnership(JSONObject json) {
		mItemId = JSONUtil.optString(json, "item_id", null);
		// A missing item_id leaves the ID null; a missing quantity reads as 0.
		mQuantity = json.optInt("quantity", 0);
	}

	public ItemOwnership(String itemId, int quantity) {
		mItemId = itemId;
		mQuantity = quantity;
	}

	public String getItemId() {
		return mItemId;
	}

	public int getQuantity() {
		return mQuantity;
	}
}
