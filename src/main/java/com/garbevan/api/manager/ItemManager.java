/*
 * Changes and reads item quantities, either locally through the item history store or remotely
 * through the server. Single-item changes are checked against the master item list and then
 * applied to local history. Batch acquire and consume share one private routine. It posts the
 * session, the joined ids and quantities, a dedup counter and a verifier on the sequential client,
 * then parses the returned ownerships. Ownerships can also be fetched from the server, or built
 * locally from master items with a positive quantity.
 */
package com.garbevan.api.manager;

import com.garbevan.Item;
import com.garbevan.ItemOwnership;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManager {

	/**
	 * Returns -1 after reporting invalidParamError to l when the id is unknown or names a coin;
	 * otherwise the quantity goes to the history store unchanged and its return value is passed
	 * back.
	 */
	public static long acquireOrConsumeItem(int itemId, long quantity, ItemHistory.ChangeItemQuantityListener l) {
		long result = -1L;
		Item item = MasterManager.getInstance().findItemById(String.valueOf(itemId));
		if (item != null &&
				! item.isCoin()) {

			result = ItemHistory.getInstance().increaseOrDecreaseQuantityForItemId(itemId, quantity, l);

		} else {
			PNLog.w("Invalid item id or coin. ID:" + itemId);
			l.onFailure(GarbevanError.invalidParamError);
		}

		return result;
	}

	/**
	 * Ids and quantities are joined separately, so they must line up position by position; their
	 * lengths are not compared here.
	 */
	private static void acquireOrConsumeItems(final boolean isAcquirement,
			List<Integer> itemIds, List<Long> quantities,
			final ItemOwnershipsListener listener) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("items", StringUtil.join(itemIds)));
		params.add(new BasicNameValuePair("quantities", StringUtil.join(quantities)));

		// Every batch request advances the counter, and the verifier is read afterward from the
		// same manager, using the game secret and session id.
		int counter = DedupCounterManager.getInstance().countUpDedupCounter();
		params.add(new BasicNameValuePair("dedup_counter", String.valueOf(counter)));

		String verifier = DedupCounterManager.getInstance().getCurrentVerifier(
				GarbevanController.getInstance().getConfig().getGameSecret(),
				GarbevanController.getSessionID());
		params.add(new BasicNameValuePair("verifier", verifier));

		// Batch changes go through the sequential client, while the fetch below uses the default
		// one.
		GarbevanAPIClient client = GarbevanAPIClient.getSequentialClient();

		GarbevanCommand command = isAcquirement ? GarbevanCommand.ITEM_ACQUIRE : GarbevanCommand.ITEM_CONSUME;
		client.post(command, params, new GarbevanAPIClient.Listener() {

			@Override
			public void onSuccess(String responseBody, JSONObject json) {
				try {
					List<ItemOwnership> ownerships = new ArrayList<ItemOwnership>();
					// A response without "ownerships" throws JSONException and ends in onFailure;
					// an element that is not an object reaches ItemOwnership as null.
					JSONArray ownershipArray = json.getJSONArray("ownerships");
					for (int i = 0; i < ownershipArray.length(); i++) {
						ownerships.add(new ItemOwnership(ownershipArray.optJSONObject(i)));
					}
					listener.onSuccess(ownerships);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(String responseBody, Throwable e) {
				listener.onFailure(e);
			}

		});
	}

	/**
	 * Acquires multiple items at once through the server.
	 * @param itemIds
	 * @param quantities
	 * @param listener
	 */
	public static void acquireItems(List<Integer> itemIds, List<Long> quantities, final ItemOwnershipsListener listener) {
		acquireOrConsumeItems(true, itemIds, quantities, listener);
	}

	/**
	 * Consumes multiple items at once through the server.
	 * @param itemIds
	 * @param quantities
	 * @param listener
	 */
	public static void consumeItems(List<Integer> itemIds, List<Long> quantities, final ItemOwnershipsListener listener) {
		acquireOrConsumeItems(false, itemIds, quantities, listener);
	}

	public static void fetchItemOwnerships(final ItemOwnershipsListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		GarbevanAPIClient client = GarbevanAPIClient.getDefaultClient();
		client.get(GarbevanCommand.ITEM_OWNERSHIPS, params, new GarbevanAPIClient.Listener() {

			@Override
			public void onSuccess(String responseBody, JSONObject json) {
				try {
					List<ItemOwnership> ownerships = new ArrayList<ItemOwnership>();
					JSONArray ownershipArray = json.getJSONArray("ownerships");
					for (int i = 0; i < ownershipArray.length(); i++) {
						ownerships.add(new ItemOwnership(ownershipArray.optJSONObject(i)));
					}
					listener.onSuccess(ownerships);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(String responseBody, Throwable e) {
				listener.onFailure(e);
			}

		});
	}

	/**
	 * Built from local history, not the server: each master item with a quantity above zero yields
	 * one string map, so item 5 holding 3 gives {item_id=5, quantity=3}, and items at zero are
	 * omitted.
	 */
	public static List<Map<String, String>> itemOwnerships() {
		List<Map<String, String>> ownerships = new ArrayList<Map<String, String>>();
		List<Item> items = MasterManager.getInstance().getItems();
		for (Item item : items) {
			String itemId = String.valueOf(item.getItemId());
			long quantity = ItemHistory.getInstance().currentQuantityForItemId(itemId);
			if (quantity > 0L) {
				Map<String, String> item_ownership = new HashMap<String, String>();
				item_ownership.put("item_id", itemId);
				item_ownership.put("quantity", String.valueOf(quantity));
				ownerships.add(item_ownership);
			}
		}
		return ownerships;
	}

	public static long quantityForItemId(String itemId) {
		// String.valueOf leaves a String unchanged but turns null into the text "null".
		return ItemHistory.getInstance().currentQuantityForItemId(String.valueOf(itemId));
	}

	/**
	 * Both the batch routine and the fetch report through this: the full ownership list on
	 * success, the throwable otherwise.
	 */
	public static interface ItemOwnershipsListener {
		void onSuccess(List<ItemOwnership> ownerships);
		void onFailure(Throwable e);
	}

}
