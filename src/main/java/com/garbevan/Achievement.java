/*
 * Reads an achievement from server JSON, copies it, and writes the same five keys back with
 * toJSONObject, so the output parses into an equal achievement.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Achievement master data: {id, name, description, value, icon_url}. The value is the number of
 * achievement points the achievement gives.
 */
public class Achievement implements JSONSerializable {
	private int mAchievementId;
	private String mTitle;
	private String mDescription;
	private int mValue;
	private String mIconUrl;

	public Achievement(JSONObject json) {
		// A missing id becomes -1 and a missing value 0; missing strings stay null.
		mAchievementId = json.optInt("id", -1);
		mTitle = JSONUtil.optString(json, "name", null);
		mDescription = JSONUtil.optString(json, "description", null);
		mValue = json.optInt("value", 0);
		mIconUrl = JSONUtil.optString(json, "icon_url", null);
	}

	/**
	 * Copies each field; the strings are shared references, which is harmless since String is
	 * immutable.
	 */
	public Achievement(Achievement another) {
		mAchievementId = another.mAchievementId;
		mTitle = another.mTitle;
		mDescription = another.mDescription;
		mValue = another.mValue;
		mIconUrl = another.mIconUrl;
	}

	public int getAchievementId() {
		return mAchievementId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getValue() {
		return mValue;
	}

	public String getValueString() {
		return String.valueOf(mValue);
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		// A null string makes put drop its key instead of writing null; a JSONException is only
		// logged and the partly filled object is still returned.
		try {
			json.put("id", mAchievementId);
			json.put("name", mTitle);
			json.put("description", mDescription);
			json.put("value", mValue);
			json.put("icon_url", mIconUrl);
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return json;
	}
}
