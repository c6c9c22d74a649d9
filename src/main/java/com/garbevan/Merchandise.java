/*
 * Describes a store product that grants a quantity of an item. It is parsed from JSON or set
 * through setters, and serialized back. isBuyable checks the purchase against the item's quantity
 * cap, using the master item list and the stored item history.
 */
package com.garbevan;

import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Merchandise implements JSONSerializable {

	private String mProductIdentifier; // product ID
	private String mName;
	private String mDescription;
	private String mItemId;
	/**
	 * -1 when "multiple" is missing from the JSON.
	 */
	private long mMultiple;
	private String mMinVersion;
	private String mMaxVersion;
	
	public Merchandise() {
		super();
	}
	
	public Merchandise(JSONObject obj) {
		super();
		mProductIdentifier = JSONUtil.optString(obj, "id", null);
		mName = JSONUtil.optString(obj, "name", null);
		mItemId = JSONUtil.optString(obj, "item_id", null);
		mDescription = JSONUtil.optString(obj, "description", null);
		mMultiple = obj.optLong("multiple", -1);
		mMinVersion = JSONUtil.optString(obj, "min_version", null);
		mMaxVersion = JSONUtil.optString(obj, "max_version", null);
	}
	
	/**
	 * A negative max quantity means no cap, so the product stays buyable. Otherwise the purchase
	 * is allowed only if the current quantity plus mMultiple stays at or below the cap. For
	 * example, cap 10, owning 8, multiple 3 gives 11, so the result is false. The item must exist,
	 * since its result is dereferenced.
	 */
	public boolean isBuyable() {
		boolean status = true;
		Item item = MasterManager.getInstance().findItemById(mItemId);
		if(item.getMaxQuantity() >= 0) {
			long quantity = ItemHistory.getInstance().currentQuantityForItemId(mItemId);
			if(mMultiple + quantity > item.getMaxQuantity()){
				status = false;
			}
		}
		return status;
	}
	
	public String getProductIdentifier() { return mProductIdentifier; }
	public String getName() { return mName; }
	public String getDescription() { return mDescription; }
	public String getItemId() { return mItemId; }
	public long getMultiple() { return mMultiple; }
	public String getMinVersion() { return mMinVersion; }
	public String getMaxVersion() { return mMaxVersion; }

	public void setProductIdentifier(String productIdentifier) { mProductIdentifier = productIdentifier; }
	public void setName(String name) { mName = name; }
	public void setDescription(String description) { mDescription = description; }
	public void setItemId(String itemId) { mItemId = itemId; }
	public void setMultiple(long multiple) { mMultiple = multiple; }
	
    /**
     * Description is not written, so it is lost when an object is rebuilt from this JSON.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject hash = new JSONObject();
        try {
            hash.put("id", mProductIdentifier);
            hash.put("item_id", mItemId);
            hash.put("max_version", mMaxVersion);
            hash.put("min_version", mMinVersion);
            hash.put("multiple", mMultiple);
            hash.put("name", mName);
        } catch (JSONException e) {
            PNLog.e(e);
        }
        return hash;
    }
}
