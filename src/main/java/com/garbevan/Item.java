/*
 * Represents a purchasable item parsed from server JSON and serialised back by toJSONObject.
 * Related merchandise and lookups by id go through the MasterManager singleton, using the item id
 * as a decimal string. Coin detection builds a temporary ItemCategory from the category id. The
 * copy constructor duplicates the screenshot array, while the array getter and setter pass the
 * array through as is.
 */
package com.garbevan;

import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item implements JSONSerializable {
	/**
	 * Neither the no-argument nor the JSON constructor sets a type, so it stays null unless
	 * setType or the copy constructor supplies one.
	 */
	@SuppressWarnings("unused")
	enum ItemType {
		Consumable,
		Subscription
	}
	
	private int id;
	private String iconUrl;
	
	private String categoryId;
	
	private String name;
	private String description;
	private ItemType type;
	private long maxQuantity;
	private String[] screenshotUrls;
	private String maxVersion;
	private String minVersion;
	private String version;
	
	public Item() {}
	/**
	 * アイテムの詳細情報を持つ {@link Item} のインスタンスを生成します。
	 */
	public Item(JSONObject data) {
		// Missing keys give id -1, category "-1", max quantity -1 and empty strings. Type,
		// version, minVersion and maxVersion are not read here, so they stay null. Without
		// screenshot_urls the array stays null rather than empty.
		this.id = data.optInt("id", -1);
		this.name = data.optString("name", "");
		this.categoryId = data.optString("category_id", "-1");
		this.description = data.optString("description", "");
		this.iconUrl = data.optString("icon_url", "");
		this.maxQuantity = data.optLong("max_quantity", -1);
		JSONArray urls = data.optJSONArray("screenshot_urls");
		if (urls != null) {
			this.screenshotUrls = new String[urls.length()];
			for (int i = 0; i < urls.length(); i++) {
				this.screenshotUrls[i] = urls.optString(i);
			}
		}
	}
	public Item(Item item) {
		this.id = item.id;
		this.iconUrl = item.iconUrl;
		this.categoryId = item.categoryId;
		this.name = item.name;
		this.description = item.description;
		this.type = item.type;
		this.maxQuantity = item.maxQuantity;
		if (item.screenshotUrls != null) {
			this.screenshotUrls = new String[item.screenshotUrls.length];
			// A new array is allocated so the copy and the source do not share one screenshot
			// array; the URL strings themselves are shared.
			System.arraycopy(item.screenshotUrls, 0, this.screenshotUrls, 0, item.screenshotUrls.length);
		}
		this.maxVersion = item.maxVersion;
		this.minVersion = item.minVersion;
		this.version = item.version;
	}
	
	/**
	 *  このアイテムに関連する商材情報の一覧を返します。
	 *  @return このアイテムに関連する商材情報のリスト。リストが空の場合は、アイテムに関連する商材が存在しません。
	 */
	public List<Merchandise> getMerchandises() {
		List<Merchandise> relatedList = new ArrayList<Merchandise>();

		List<Merchandise> merchandises = MasterManager.getInstance().getMerchandises();
		for (Merchandise merchandise : merchandises) {
			// The match uses String.equals on the decimal form of id, so item 7 is compared as
			// "7".
			if (getStringItemId().equals(merchandise.getItemId()))
				relatedList.add( merchandise );
		}
		return relatedList;
	}
	
	/**
	 * アイテムカテゴリに基づいて、コインアイテムかどうかを判定します。
	 * @return {@link ItemCategory#isCoinCategory()}の値を返却します
	 */
	public boolean isCoin() {
		// Only the category id is set, because isCoinCategory looks at nothing else; no
		// MasterManager lookup is needed.
		ItemCategory category = new ItemCategory();
		category.setId(getCategoryId());
		return category.isCoinCategory();
	}
	/**
	 * アイテムIDからそのIDに対応する{@link Item}のインスタンスを取得します。
	 */
	public static Item itemWithId(int itemId) {
		// The int id is converted to its decimal string before the lookup, e.g. 42 becomes "42".
		return MasterManager.getInstance().findItemById(String.valueOf(itemId));
	}
	
	/**
	 * アイテムIDを取得します。
	 */
	public int getItemId() {
		return this.id;
	}
	public String getStringItemId(){
		return String.valueOf(this.id);
	}
	/**
	 * アイテムアイコンのURLを取得します。
	 */
	public String getIconUrl() {
		return iconUrl;
	}
	/**
	 * アイテムカテゴリIDを取得します。
	 */
	public String getCategoryId() {
		return categoryId;
	}
	/**
	 * アイテム名を取得します。
	 */
	public String getName() {
		return this.name;
	}
	/**
	 * アイテムの説明文を取得します。
	 */
	public String getDescription() {
		return this.description;
	}
	/**
	 * アイテムのタイプを取得します。
	 */
	public ItemType getType() {
		return this.type;
	}
	public String getVersion(){
		return this.version;
	}
	/**
	 * アイテムの最大所持可能数を取得します。
	 */
	public long getMaxQuantity() {
		return this.maxQuantity;
	}
	/**
	 * アイテムのスクリーンショットのURLリストを取得します。
	 */
	public String[] getScreenshotUrls() {
		return screenshotUrls;
	}
	/**
	 * SDKがサポートする最大のバージョンを取得します。
	 */
	public String getMaxVersion() {
		return maxVersion;
	}
	/***
	 * SDKがサポートする最小のバージョンを取得します。
	 */
	public String getMinVersion() {
		return minVersion;
	}
	/**
	 * アイテムIDを設定します。
	 */
	public void setItemId(int id) {
		this.id = id;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	/**
	 * アイテム名を設定します。
	 */
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setType(ItemType type) {
		this.type = type;
	}
	public void setMaxQuantity(long maxQuantity) {
		this.maxQuantity = maxQuantity;
	}
	public void setScreenshotUrls(String[] screenshotUrls) {
		this.screenshotUrls = screenshotUrls;
	}
	
	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}
	
	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Type and version are not written, and the JSON constructor does not read min_version or
	 * max_version back, so these fields do not survive a round trip. A null value makes put drop
	 * that key instead of storing null.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("name", this.name);
			json.put("description", this.description);
			json.put("max_quantity", this.maxQuantity);
			json.put("icon_url", this.iconUrl);
			json.put("category_id", this.categoryId);
			json.put("min_version", this.minVersion);
			json.put("max_version", this.maxVersion);
			json.put("screenshot_urls", this.screenshotUrls);
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return json;
	}
	
}
