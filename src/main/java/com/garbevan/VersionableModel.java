package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

/**
 * Base of master data that is limited to a range of app versions. A null bound means no limit.
 */
public class VersionableModel {
	private String mMinVersion;
	private String mMaxVersion;

	public VersionableModel() {
	}

	public VersionableModel(JSONObject json) {
		mMinVersion = JSONUtil.optString(json, "min_version", null);
		mMaxVersion = JSONUtil.optString(json, "max_version", null);
	}

	public String getMinVersionString() {
		return mMinVersion;
	}

	public String getMaxVersionString() {
		return mMaxVersion;
	}
}
