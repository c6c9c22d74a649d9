/*
 * Parses a grade from server JSON and writes its id, name and point back; the point is kept only
 * for that round trip, as it has no getter.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.PNLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grade master data: {id, name, point}.
 */
public class Grade implements JSONSerializable {
	private int mId;
	private String mName;
	private int mPoint;

	public Grade(JSONObject json) {
		// A missing id reads as -1 and a missing point as 0.
		mId = json.optInt("id", -1);
		mName = JSONUtil.optString(json, "name", null);
		mPoint = json.optInt("point", 0);
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", mId);
			json.put("name", mName);
			json.put("point", mPoint);
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return json;
	}
}
