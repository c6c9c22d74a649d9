/*
 * Holds one leaderboard's definition. It is read from a JSON object with per-key defaults, or
 * filled in through setters, and written back to JSON by toJSONObject. It is exchanged with the
 * rest of the program through the JSONSerializable contract.
 */
package com.garbevan;

import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard implements JSONSerializable {
    /**
     * Zero when absent from the JSON or when built by the other constructors.
     */
    private int mLeaderboardId;
    /**
     * Not read from or written to JSON, so it is set only through setPosition.
     */
    private int mPosition;
    private long  mScoreBase;
    private String mName;
    private String mType;
    private String mSortBy;
    private String mMinVersion;
    private String mMaxVersion;
    private LeaderboardFormat mFormat;
    private boolean mByProgress;
    private boolean mIsTimed;
    
    /**
     * Missing keys fall back to defaults: id 0, string fields null, parser "integer", and both
     * flags false.
     */
    public Leaderboard(JSONObject json) {
    	mLeaderboardId = json.optInt("id", 0);
        mName = json.optString("name", null);
        mType = json.optString("type", null);
        mSortBy = json.optString("sort_by", null);
        // Read as an int and widened to long, so the JSON value is taken through optInt's int
        // conversion first.
        mScoreBase = json.optInt("score_base", 0);
        mMinVersion = json.optString("min_version", null);
        mMaxVersion = json.optString("max_version", null);
        // The format is looked up from the "parser" string, and "integer" is used when the key is
        // absent.
        mFormat = LeaderboardFormat.valueOfFormat(json.optString("parser", "integer"));
        mByProgress = json.optBoolean("by_progress", false);
        mIsTimed = json.optBoolean("is_timed", false);
    }
    
    /**
     * Sets only the name. Every other field keeps the Java default, including a null mFormat.
     */
    public Leaderboard(String leaderboardName) {
        mName = leaderboardName;
    }

	public Leaderboard() {
	}
	
	public int getLeaderboardId() {
		return mLeaderboardId;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getSortBy() {
		return mSortBy;
	}
	
	public long getScoreBase() {
		return mScoreBase;
	}
	
	public String getMinVersion() {
		return mMinVersion;
	}
	
	public String getMaxVersion() {
		return mMaxVersion;
	}

	public LeaderboardFormat getFormat() {
		return mFormat;
	}
	
	public int getPosition() {
		return mPosition;
	}

	public boolean isByProgress() {
		return mByProgress;
	}
	
	public boolean isTimed() {
		return mIsTimed;
	}
	
	public void setLeaderboardId(int leaderboardId) {
	  mLeaderboardId = leaderboardId;
	}
	
	public void setName(String name) {
	  mName = name;
	}
	
	public void setType(String type) {
	  mType = type;
	}
	
	public void setSortBy(String sortBy) {
	  mSortBy = sortBy;
	}
	
	public void setScoreBase(long scoreBase) {
	  mScoreBase = scoreBase;
	}
	
	public void setMinVersion(String minVersion) {
	  mMinVersion = minVersion;
	}
	
	public void setMaxVersion(String maxVersion) {
	  mMaxVersion = maxVersion;
	}

	public void setFormat(LeaderboardFormat _format) {
	  mFormat = _format;
	}
	
	public void setPosition(int position) {
	  mPosition = position;
	}
	
    /**
     * Writes nine keys and leaves out score_base and position, so a round trip through this JSON
     * resets both to their defaults.
     */
    @Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();
		try {
			hash.put("by_progress", mByProgress);
			hash.put("id", mLeaderboardId);
			hash.put("is_timed", mIsTimed);
			hash.put("max_version", mMaxVersion);
			hash.put("min_version", mMinVersion);
			hash.put("name", mName);
			// Calls a method on mFormat, so objects from the name-only or empty constructor need
			// setFormat before serializing.
			hash.put("parser", mFormat.getStringValue());
			hash.put("sort_by", mSortBy);
			hash.put("type", mType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}
	
	@Override
	public String toString() {
		return String.format("id = %d, name = %s", mLeaderboardId, mName);
	}
}
