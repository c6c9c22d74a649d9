package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

/**
 * A feature the game uses (essential, item, match, coin or addon) and the app versions it applies
 * to.
 */
public class Feature {
	private String mKey;
	private String mMinVersion;
	private String mMaxVersion;

	public Feature(JSONObject json) {
		mKey = JSONUtil.optString(json, "key", null);
		mMinVersion = JSONUtil.optString(json, "min_version", null);
		mMaxVersion = JSONUtil.optString(json, "max_version", null);
	}

	public Feature(Feature another) {
		mKey = another.mKey;
		mMinVersion = another.mMinVersion;
		mMaxVersion = another.mMaxVersion;
	}

	public String getKey() {
		return mKey;
	}

	public String getMinVersion() {
		return mMinVersion;
	}

	public String getMaxVersion() {
		return mMaxVersion;
	}
}
