/*
 * Category record built from server JSON, with version bounds supplied by VersionableModel. A
 * category is the coin category when its id string equals "1". getCategoryItems filters the
 * MasterManager item list by matching category id strings.
 */
package com.garbevan;

import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCategory extends VersionableModel implements JSONSerializable {
	/**
	 * The id is compared as text against String.valueOf(1), so only exactly "1" matches; "01" or "
	 * 1" does not.
	 */
	private static final int COIN_CATEGORY = 1;
	private String mId;
	private String mName;
	
	public ItemCategory() {}
	/**
	 * アイテムが所属しているカテゴリ情報を持つ {@link ItemCategory} のインスタンスを生成します。
	 */
	public ItemCategory(JSONObject data) {
		// The base constructor receives the same JSON first; here a missing id becomes "-1" and a
		// missing name an empty string.
		super(data);
		mId = data.optString("id", "-1");
		mName = data.optString("name", "");
	}
	/**
	 * アイテムカテゴリIDを取得します。
	 */
	public String getId() {
		return mId;
	}
	/**
	 * アイテムカテゴリ名を取得します。
	 */
	public String getName() {
		return mName;
	}
	/**
	 * コインカテゴリかどうかを判定します。
	 * @return 設定されたIDが、{@link #COIN_CATEGORY}と同じ場合はtrueを返します。
	 */
	public boolean isCoinCategory() {
		return this.getId().equals(String.valueOf(COIN_CATEGORY));
	}
	/**
	 * このアイテムカテゴリに属するアイテムの一覧を返します。
	 * @return このカテゴリに属するアイテムのリスト。リストが空の場合は、カテゴリに属するアイテムが存在しません。
	 */
	public List<Item> getCategoryItems() {
		List<Item> categoryItems = new ArrayList<Item>();
		List<Item> items = MasterManager.getInstance().getItems();
		for (Item item : items) {
			// Category ids are compared as strings, so a category whose id was never set (null)
			// matches no item.
			if ( item.getCategoryId().equals( this.mId ) )
				categoryItems.add( item );
		}
		return categoryItems;
	}
	
	/**
	 * アイテムカテゴリIDを設定します。
	 */
	public void setId(String id) {
		mId = id;
	}
	/**
	 * アイテムカテゴリ名を設定します。
	 */
	public void setName(String name) {
		mName = name;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.mId);
			json.put("name", this.mName);
			// The version bounds are written from the base class's string getters.
			json.put("min_version", this.getMinVersionString());
			json.put("max_version", this.getMaxVersionString());
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return json;
	}
}
