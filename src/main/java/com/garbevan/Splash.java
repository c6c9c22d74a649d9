/*
 * Holds one splash entry parsed from JSON and decides whether it may be shown, combining a
 * display-count limit with a start and end time window. The count always starts at 0 in the
 * constructor; toJSONObject writes display_count out but the constructor does not read it, so a
 * restored entry needs setDisplayCount.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash implements JSONSerializable {

	private int mGameId;
	private int mSplashId;
	private int mDisplayLimit;
	private int mDisplayCount;
	private String mStartAt;
	private String mEndAt;
	private String mImageUrl;
	private String mLinkUrl;
	private String mText;
	private boolean mIsDebug;
	private boolean mIsSubmarine;

	public Splash(JSONObject json) {
		mSplashId     = json.optInt("id", -1);
		mGameId       = json.optInt("game_id", -1);
		mDisplayLimit = json.optInt("display_limit", -1);
		mDisplayCount = 0;
		mStartAt      = JSONUtil.optString(json, "start_at", null);
		mEndAt        = JSONUtil.optString(json, "end_at", null);
		mImageUrl     = JSONUtil.optString(json, "image_url", null);
		mLinkUrl      = JSONUtil.optString(json, "link_url", null);
		mText         = JSONUtil.optString(json, "text", null);
		mIsDebug      = json.optBoolean("is_debug", false);
		mIsSubmarine  = json.optBoolean("is_submarine", false);
	}

	public int getGameId() {
		return mGameId;
	}
	public int getSplashId() {
		return mSplashId;
	}
	public int getDisplayLimit() {
		return mDisplayLimit;
	}
	public int getDisplayCount() {
		return mDisplayCount;
	}
	public String getStartAt() {
		return mStartAt;
	}
	public Date getStartAtToDate() {
		return stringToDate(mStartAt);
	}
	public String getEndAt() {
		return mEndAt;
	}
	public Date getEndAtToDate() {
		return stringToDate(mEndAt);
	}
	public String getImageUrl() {
		return mImageUrl;
	}
	public String getLinkUrl() {
		return mLinkUrl;
	}
	public String getText() {
		return mText;
	}
	public boolean isDebug() {
		return mIsDebug;
	}
	public boolean isSubmarine() {
	    return mIsSubmarine;
	}

	public void setDisplayCount(int count) {
		mDisplayCount = count;
	}
	public int incrementDisplayCount() {
		// Returns the count before the increment: at 2 it returns 2 and the field becomes 3.
		return mDisplayCount ++;
	}

	public boolean isExpiredAtTime(Date time) {
   	    // Looks at the end time only; a time equal to the end counts as expired, and the count and
   	    // start are ignored.
   	    return !( isActiveAtEndTime(time) );
	}

	public boolean isActiveAtTime(Date time) {
        return isActiveAtCount()
            && isActiveAtStartTime(time)
            && isActiveAtEndTime(time);
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			result.put("game_id", mGameId);
			result.put("id", mSplashId);
			result.put("display_limit", mDisplayLimit);
			result.put("display_count", mDisplayCount);
			result.put("start_at", mStartAt);
			result.put("end_at", mEndAt);
			result.put("link_url", mLinkUrl);
			result.put("image_url", mImageUrl);
			result.put("text", mText);
			result.put("is_debug", mIsDebug);
			result.put("is_submarine", mIsSubmarine);
		} catch (JSONException e) {
			// A failing put stops the sequence, so the returned object lacks that key and all
			// later ones.
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String toString() {
		return String.format("{ gid=%d; sid=%d; displayLimit=%d; displayCount=%d; text=%s; }", mGameId, mSplashId, mDisplayLimit, mDisplayCount, mText);
	}

	private boolean isActiveAtCount() {
		// A limit of 0 means no limit; with limit 3, counts 0 to 2 pass and 3 fails. A missing
		// limit is -1, which no count of 0 or more passes.
		return (mDisplayLimit == 0) ||
			   (mDisplayCount < mDisplayLimit);
	}

	private boolean isActiveAtStartTime(Date time) {
		Date start = stringToDate(mStartAt);
		// Strict comparison, so a time exactly at the start is not yet active.
		return start.getTime() < time.getTime();
	}

	private boolean isActiveAtEndTime(Date time) {
		Date end = stringToDate(mEndAt);
		return time.getTime() < end.getTime();
	}

	@Deprecated
	private Date stringToDate(String at) {
        // Turns a T separator into a space to match the pattern, which uses the default time zone;
        // parse reads from the start and ignores trailing text. On ParseException the current time
        // is returned.
        at = at.replace("T", " ");
        SimpleDateFormat format;
        Date result = new Date();
        try {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = format.parse(at);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
	}

}
