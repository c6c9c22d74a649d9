package com.garbevan;

import org.json.JSONObject;

/**
 * A model that can write itself out as the JSON object it was read from.
 */
public interface JSONSerializable {
	public JSONObject toJSONObject();
}
