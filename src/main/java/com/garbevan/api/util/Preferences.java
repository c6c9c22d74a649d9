package com.garbevan.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's saved state, in one SharedPreferences file: the cached user and game, userkeys and
 * icon URLs by user id, the agreement and update flags, the splash cache, and master data by
 * language.
 */
public class Preferences {

	private static final String PREFERENCES_NAME    = "com.garbevan.preferences";
	private static final String CURRENT_USER        = "current_user";
	private static final String USERKEY             = "userkey.";
	private static final String LATEST_USERKEY      = "latest_userkey";
	private static final String ACTIVITY_CLASS_NAME = "activity_class_name";
	private static final String ICON_URL            = "icon_url.";
	private static final String AGREEMENT           = "agreement.";
	private static final String PUSH_AGREEMENT      = "push_agreement.";
	private static final String UPDATE_STATE        = "update_state";
	private static final String GAME                = "game";
	private static final String SPLASHES            = "splashes";
	private static final String MASTER_DATA         = "master.";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	private static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Never null. Without a saved user a new User is returned, whose id -1 stands for "nobody has
	 * logged in yet".
	 */
	public static User getCachedUser(Context context) {
		String json = getPreferences(context).getString(CURRENT_USER, null);
		if (json != null) {
			try {
				return new User(new JSONObject(json));
			} catch (JSONException e) {
				PNLog.e(e);
			}
		}
		return new User();
	}

	public static void saveCurrentUserData(Context context, User user) {
		putString(context, CURRENT_USER, user.toJSONObject().toString());
	}

	public static String getUserKey(Context context, String userId) {
		return getPreferences(context).getString(USERKEY + userId, null);
	}

	/**
	 * Also remembers the key as the latest one, which UserKeyUtil.findLatestUserKey hands out.
	 */
	public static void saveUserKey(Context context, String userkey, String userId) {
		getPreferences(context).edit()
			.putString(USERKEY + userId, userkey)
			.putString(LATEST_USERKEY, userkey)
			.commit();
	}

	static String getLatestUserKey(Context context) {
		return getPreferences(context).getString(LATEST_USERKEY, null);
	}

	public static void saveActivityClassName(Context context, String className) {
		putString(context, ACTIVITY_CLASS_NAME, className);
	}

	public static String getIconUrl(Context context, String userId) {
		return getPreferences(context).getString(ICON_URL + userId, null);
	}

	public static void saveUserIconUrl(Context context, String userId, String iconUrl) {
		putString(context, ICON_URL + userId, iconUrl);
	}

	public static void clearIconUrl(Context context, String userId) {
		getPreferences(context).edit().remove(ICON_URL + userId).commit();
	}

	/**
	 * Whether the user agreed to the privacy policy of the given version.
	 */
	public static boolean getStateOfAgreement(Context context, String version) {
		return getPreferences(context).getBoolean(AGREEMENT + version, false);
	}

	/**
	 * Whether the user answered (pushed a button on) the privacy policy of the given version.
	 */
	public static boolean getPushStateOfAgreement(Context context, String version) {
		return getPreferences(context).getBoolean(PUSH_AGREEMENT + version, false);
	}

	/**
	 * The update flag says the game must be updated before it logs in again. It is set by a force
	 * update and cleared when a session is created.
	 */
	public static void enableUpdateStateFlag(Context context) {
		putBoolean(context, UPDATE_STATE, true);
	}

	public static void disableUpdateStateFlag(Context context) {
		putBoolean(context, UPDATE_STATE, false);
	}

	public static boolean getUpdateStateFlag(Context context) {
		return getPreferences(context).getBoolean(UPDATE_STATE, false);
	}

	/**
	 * Funnel steps tracked before anyone logged in are kept under the user with id -1. Those still
	 * unsent move to user as unsent (unless user has them already) and are marked sent for the -1
	 * user, so they are handed over only once.
	 */
	public static void transferFunnelStatesFromGuestUser(Context context, User user) {
		User guest = new User();
		String step;
		while ((step = guest.getUnsentFunnelStep(context)) != null) {
			if (!user.hasSavedFunnelStep(context, step)) {
				user.saveFunnelState(context, step, User.FunnelState.UNSENT);
			}
			guest.saveFunnelState(context, step, User.FunnelState.SENT);
		}
	}

	public static void saveGameInfomation(Context context, Game game) {
		putString(context, GAME, game.toJSONObject().toString());
	}

	/**
	 * Never null. Without a saved game the Game is built from an empty object, so its market URL
	 * and the like are null.
	 */
	public static Game getGameInfomation(Context context) {
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(getPreferences(context).getString(GAME, "{}"));
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return new Game(json);
	}

	/**
	 * Replaces the cached splashes with the given ones. A splash already cached keeps its display
	 * count, which is also set on the given Splash.
	 */
	public static void updateSplashesCache(Context context, List<Splash> splashes) {
		for (Splash cached : getAllSplashes(context)) {
			for (Splash splash : splashes) {
				if (splash.getSplashId() == cached.getSplashId()) {
					splash.setDisplayCount(cached.getDisplayCount());
				}
			}
		}
		saveSplashes(context, splashes);
	}

	public static void updateDisplayCountForSplash(Context context, Splash splash) {
		List<Splash> splashes = getAllSplashes(context);
		for (Splash cached : splashes) {
			if (cached.getSplashId() == splash.getSplashId()) {
				cached.setDisplayCount(splash.getDisplayCount());
			}
		}
		saveSplashes(context, splashes);
	}

	/**
	 * One of the cached splashes active now, chosen at random, or null when none is. Submarine
	 * splashes are left out: they appear only through their alarm.
	 */
	public static Splash getActiveSplashAtRandom(Context context) {
		Date now = TimeUtil.getUTC();
		List<Splash> active = new ArrayList<Splash>();
		for (Splash splash : getAllSplashes(context)) {
			if (!splash.isSubmarine() && splash.isActiveAtTime(now)) {
				active.add(splash);
			}
		}
		return active.isEmpty() ? null : active.get(new Random().nextInt(active.size()));
	}

	/**
	 * The cached splashes not yet ended at time, including those that start later.
	 */
	public static List<Splash> getSplashesAtTime(Context context, long time) {
		Date date = new Date(time);
		List<Splash> result = new ArrayList<Splash>();
		for (Splash splash : getAllSplashes(context)) {
			if (!splash.isExpiredAtTime(date)) {
				result.add(splash);
			}
		}
		return result;
	}

	public static List<Splash> getAllSplashes(Context context) {
		List<Splash> splashes = new ArrayList<Splash>();
		try {
			JSONArray array = new JSONArray(getPreferences(context).getString(SPLASHES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Splash splash = new Splash(json);
				// Splash(JSONObject) starts the count at 0, so the saved count is put back.
				splash.setDisplayCount(json.optInt("display_count", 0));
				splashes.add(splash);
			}
		} catch (JSONException e) {
			PNLog.e(e);
		}
		return splashes;
	}

	private static void saveSplashes(Context context, List<Splash> splashes) {
		putString(context, SPLASHES, MiscUtil.convertToJSONArray(splashes).toString());
	}

	/**
	 * The master data saved under key for the device's current language, or null.
	 */
	public static String getJsonForCurrentLanguage(Context context, String key) {
		return getPreferences(context).getString(MASTER_DATA + key + "." + Locale.getDefault().getLanguage(), null);
	}

	public static void saveJsonForCurrentLanguage(Context context, String key, String json) {
		putString(context, MASTER_DATA + key + "." + Locale.getDefault().getLanguage(), json);
	}
}
