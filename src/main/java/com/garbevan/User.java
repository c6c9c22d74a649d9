package com.garbevan;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.PNLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server describes it: {id, username, fullname, country, icon_url, icon_used,
 * is_guest, is_secured, twitter_id, facebook_id, enrollment{grade_status, achievement_status}}.
 * The user of a session also holds its game, public session id and encrypted userkey.
 */
public class User implements JSONSerializable {

	/** Where the user's icon comes from; sent to the server as icon_used. */
	public enum UserIconType {
		TWITTER,
		FACEBOOK,
		DEFAULT
	}

	/** State of a funnel step saved for a user. */
	public enum FunnelState {
		UNSENT,
		SENT,
		INVALID
	}

	private static final String FUNNEL_PREFERENCES_PREFIX = "com.garbevan.funnel.";

	/** Public session id, by which peers and the match server name this user. */
	public String publicSessionId;

	private int mUserId = InternalSettings.UNREGISTERED_USER_ID;
	private String mUsername = InternalSettings.UNREGISTERED_USERNAME;
	private String mFullname;
	private String mCountryCode;
	private String mIconUrl;
	private UserIconType mIconType = UserIconType.DEFAULT;
	private int mTwitterId;
	private String mFacebookId;
	private boolean mIsGuest = true;
	private boolean mIsSecured;
	private boolean mGradeEnabled;
	private int mGradeId;
	private String mGradeName;
	private int mGradeTotal;
	private int mAchievementPoint;
	private int mAchievementTotal;
	private int mCoins;
	private String mGameId;
	private String mEncryptedUserkey;
	private JSONObject mOriginalJSONObject;

	/**
	 * A user not known to the server yet: id -1, a guest.
	 */
	public User() {
	}

	public User(JSONObject json) {
		updateFields(json);
	}

	public User(Session session) {
		this(session.getUser().getOriginalJSONObject());
		publicSessionId = session.getPublicSessionID();
		mEncryptedUserkey = session.getEncryptedUserkey();
		mGameId = session.getGame().getGameId();
	}

	/**
	 * Keys missing from the JSON keep the value the field held; an enrollment replaces the grade
	 * and achievement status it carries.
	 */
	public void updateFields(JSONObject json) {
		mOriginalJSONObject = json;
		mUserId = json.optInt("id", mUserId);
		mUsername = JSONUtil.optString(json, "username", mUsername);
		mFullname = JSONUtil.optString(json, "fullname", mFullname);
		mCountryCode = JSONUtil.optString(json, "country", mCountryCode);
		mIconUrl = JSONUtil.optString(json, "icon_url", mIconUrl);
		// icon_used holds what the client sent, the name of a UserIconType.
		String iconUsed = JSONUtil.optString(json, "icon_used", null);
		if (iconUsed != null) {
			mIconType = UserIconType.valueOf(iconUsed);
		}
		mTwitterId = json.optInt("twitter_id", mTwitterId);
		mFacebookId = JSONUtil.optString(json, "facebook_id", mFacebookId);
		mIsGuest = json.optBoolean("is_guest", mIsGuest);
		mIsSecured = json.optBoolean("is_secured", mIsSecured);

		JSONObject enrollment = json.optJSONObject("enrollment");
		if (enrollment != null) {
			Install install = new Install(enrollment);
			mGradeEnabled = install.hasGradeStatus();
			if (mGradeEnabled) {
				mGradeTotal = install.getGradePoint();
				Grade grade = install.getGrade();
				if (grade != null) {
					mGradeId = grade.getId();
					mGradeName = grade.getName();
				}
			}
			if (install.hasAchievementStatus()) {
				mAchievementPoint = install.getAchievementPoint();
				mAchievementTotal = install.getAchievementTotal();
			}
		}
	}

	/**
	 * The JSON this user was last updated from; null when it was never read from JSON.
	 */
	public JSONObject getOriginalJSONObject() {
		return mOriginalJSONObject;
	}

	public int getUserId() {
		return mUserId;
	}

	public String getStringUserId() {
		return String.valueOf(mUserId);
	}

	/**
	 * The session's userkey, decrypted with the game secret; null when the session sent none.
	 */
	public String getUserkey() {
		if (mEncryptedUserkey == null) {
			return null;
		}
		return Aes256.decryptString(GarbevanController.getInstance().getConfig().getGameSecret(),
				mEncryptedUserkey);
	}

	public String getUsername() {
		return mUsername;
	}

	/**
	 * The full name when the platform uses full names and the user has one, else the username.
	 */
	public String getDisplayname() {
		if (PlatformConfig.getInstance().isUseFullName() && mFullname != null) {
			return mFullname;
		}
		return mUsername;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public UserIconType getIconType() {
		return mIconType;
	}

	public void setIconType(UserIconType iconType) {
		mIconType = iconType;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	public boolean isGuest() {
		return mIsGuest;
	}

	public void setIsGuest(boolean isGuest) {
		mIsGuest = isGuest;
	}

	public boolean isSecured() {
		return mIsSecured;
	}

	public boolean isLinkTwitter() {
		return mTwitterId != 0;
	}

	public boolean isLinkFacebook() {
		return mFacebookId != null;
	}

	/**
	 * Marks the user as linked to the given Twitter account; the Twitter icon becomes the user's
	 * icon when the user shows the Twitter icon.
	 */
	public void setTwitterStatus(int twitterId, String iconUrl) {
		mTwitterId = twitterId;
		if (mIconType == UserIconType.TWITTER) {
			mIconUrl = iconUrl;
		}
	}

	/**
	 * Unlinks Twitter; a user who showed the Twitter icon goes back to the default icon.
	 */
	public void resetTwitterStatus() {
		mTwitterId = 0;
		if (mIconType == UserIconType.TWITTER) {
			mIconType = UserIconType.DEFAULT;
			mIconUrl = null;
		}
	}

	/**
	 * Points the icon at the Facebook picture of the linked account, when the user shows the
	 * Facebook icon.
	 */
	public void setFacebookIconUrl() {
		if (mIconType == UserIconType.FACEBOOK && mFacebookId != null) {
			mIconUrl = "http://graph.facebook.com/" + mFacebookId + "/picture";
		}
	}

	/**
	 * Unlinks Facebook; a user who showed the Facebook icon goes back to the default icon.
	 */
	public void resetFacebookStatus() {
		mFacebookId = null;
		if (mIconType == UserIconType.FACEBOOK) {
			mIconType = UserIconType.DEFAULT;
			mIconUrl = null;
		}
	}

	public boolean isGradeEnabled() {
		return mGradeEnabled;
	}

	public int getGradeId() {
		return mGradeId;
	}

	public void setGradeId(int gradeId) {
		mGradeId = gradeId;
	}

	public String getGradeName() {
		return mGradeName;
	}

	public void setGradeName(String gradeName) {
		mGradeName = gradeName;
	}

	/**
	 * The same as getGradeTotal, the name JSONUtil.getUserJson writes it under.
	 */
	public int getGradePoint() {
		return mGradeTotal;
	}

	/**
	 * The grade points the user has gathered (grade_status.grade_point).
	 */
	public int getGradeTotal() {
		return mGradeTotal;
	}

	public void setGradeTotal(int gradeTotal) {
		mGradeTotal = gradeTotal;
	}

	public int getAchievementPoint() {
		return mAchievementPoint;
	}

	public void setAchievementPoint(int achievementPoint) {
		mAchievementPoint = achievementPoint;
	}

	public int getAchievementTotal() {
		return mAchievementTotal;
	}

	public int getCoins() {
		return mCoins;
	}

	public void setCoins(int coins) {
		mCoins = coins;
	}

	public String getGameId() {
		return mGameId;
	}

	public void setPublicSessionId(String publicSessionId) {
		this.publicSessionId = publicSessionId;
	}

	/**
	 * The user JSON of JSONUtil.getUserJson with the fields it leaves out, so that the result reads
	 * back into an equal user.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = JSONUtil.getUserJson(this);
		try {
			json.put("fullname", mFullname);
			json.put("icon_used", mIconType.toString());
			json.put("twitter_id", mTwitterId);
			json.put("facebook_id", mFacebookId);
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return json;
	}

	// Funnel steps are kept per user, each step under its name with its FunnelState's name.
	private SharedPreferences getFunnelPreferences(Context context) {
		return context.getSharedPreferences(FUNNEL_PREFERENCES_PREFIX + getStringUserId(),
				Context.MODE_PRIVATE);
	}

	public boolean hasSavedFunnelStep(Context context, String step) {
		return getFunnelPreferences(context).contains(step);
	}

	public void saveFunnelState(Context context, String step, FunnelState state) {
		getFunnelPreferences(context).edit().putString(step, state.name()).commit();
	}

	/**
	 * Any step still UNSENT, or null when every step is sent or invalid.
	 */
	public String getUnsentFunnelStep(Context context) {
		for (Map.Entry<String, ?> entry : getFunnelPreferences(context).getAll().entrySet()) {
			if (FunnelState.UNSENT.name().equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("id = %d, username = %s", mUserId, mUsername);
	}
}
