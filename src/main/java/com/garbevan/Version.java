package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

/**
 * A version of the game as the server describes it: {name, value, is_current}.
 */
public class Version {
	private String mName;
	private String mValue;
	private boolean mIsCurrent;

	public Version(JSONObject json) {
		mName = JSONUtil.optString(json, "name", null);
		mValue = JSONUtil.optString(json, "value", null);
		mIsCurrent = json.optBoolean("is_current", false);
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public boolean isCurrent() {
		return mIsCurrent;
	}
}
