/*
 * Stores product prices in a private SharedPreferences file, one string per SKU, plus a "date"
 * entry with the save time in milliseconds.
 */
package com.lannetro.lightbike2;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannetro.lightbike2.billing.IABItems;

import java.util.HashMap;
import java.util.Map;

public class Preferences {

	private static final String PRODUCT_PRICE = "com.lannetro.lightbike2.product.price";
	private static final long MILLISECONDS_IN_A_DAY = 1000L * 60L * 60L * 24L;

	public static boolean hasLatestPrice(Context context, long currentTime) {
		SharedPreferences pref = context.getSharedPreferences(PRODUCT_PRICE, Context.MODE_PRIVATE);
		long savedDate = pref.getLong("date", 0L);
		// A date of 0 means prices were never saved. A save at time T is still valid at T+86399999
		// but not at T+86400000; a currentTime earlier than the saved date also counts as valid.
		return (savedDate != 0L && (currentTime - savedDate) < MILLISECONDS_IN_A_DAY);
	}

	public static Map<String, String> getProductPrices(Context context) {
		Map<String, String> iabItemPrice = new HashMap<String, String>();
		SharedPreferences pref = context.getSharedPreferences(PRODUCT_PRICE, Context.MODE_PRIVATE);
		for (IABItems item : IABItems.values()) {
			// Only SKUs listed in IABItems are read back, and any without a stored price are left
			// out of the map.
			String price = pref.getString(item.getValue(), null);
			if (price != null) {
				iabItemPrice.put(item.getValue(), price);
			}
		}
		return iabItemPrice;
	}

	public static void saveProductPrices(Context context, long currentTime, Map<String, String> iabItemPrice) {
		SharedPreferences pref = context.getSharedPreferences(PRODUCT_PRICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("date", currentTime);
		// Existing entries are only overwritten, so prices for SKUs absent from the map stay
		// stored.
		for (String key : iabItemPrice.keySet()) {
			editor.putString(key, iabItemPrice.get(key));
		}
		// commit writes synchronously, which suits its caller, FetchProductPricesTask, on a
		// background thread.
		editor.commit();
	}

}
