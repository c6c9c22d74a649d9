package com.garbevan.api.util;

import android.content.Context;

public class UserKeyUtil {

	public interface FindLatestUserKeyListener {
		public void onComplete(String userkey);
	}

	/**
	 * Hands the listener the userkey saved last under any user id, or null when none was ever
	 * saved. Lets a device whose cached user is gone log in to its account again instead of
	 * generating a new one.
	 */
	public static void findLatestUserKey(Context context, FindLatestUserKeyListener listener) {
		listener.onComplete(Preferences.getLatestUserKey(context));
	}
}
