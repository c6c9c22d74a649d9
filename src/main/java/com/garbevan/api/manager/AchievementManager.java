/*
 * Handles achievements for a user against a local unlock database and a remote API. unlock records
 * the ids locally first, recomputes the user's points from the local unlocks, and then, for a
 * logged-in non-guest, posts them with a dedup counter and verifier; guests and missing sessions
 * get a not-logged-in failure after the local unlock has already happened. getUnlockedAchievements
 * joins local unlock ids with MasterManager's achievement list, and showUnlockNotification only
 * counts ids that are not yet unlocked locally. Notification icons are downloaded on a worker
 * thread and shown on the main looper.
 */
package com.garbevan.api.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import com.garbevan.Achievement;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanNewException;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementManager {
	public static interface UnlockAchievementListener {
		void onSuccess(List<Achievement> unlockedAchievements);
		void onFailure(Throwable error);
	}

	/**
	 * Unlock achievements
	 * @throws IllegalArgumentException
	 */
	public static void unlock(User user, final List<Integer> achievementIds, final UnlockAchievementListener listener ) throws IllegalArgumentException {
		// The user and a non-empty id list are required; both checks throw before any local state
		// changes.
		if (user == null) {
			throw new IllegalArgumentException("Invalid parameter is found. (user)");
		}
		if (achievementIds == null || achievementIds.size() == 0) {
			throw new IllegalArgumentException("Invalid paramter is found. (achievementIds)");
		}
		// The local unlock and the point recalculation run before any network call, so they
		// persist even when the post fails or the user is a guest.
		LocalAchievementDB.getInstance().unlockAchievements(achievementIds, user.getUserId());
		user.setAchievementPoint( calculateSumOfUnlockedAchievementPoints(user) );

		if (!user.isGuest() && achievementIds.size() != 0 && GarbevanCore.getInstance().getSessionID() != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
				params.add(new BasicNameValuePair("achievements", StringUtil.join(achievementIds)));
				// The counter is incremented before the verifier is computed, because
				// getCurrentVerifier hashes the current counter value; e.g. a counter at 4 becomes
				// 5, and both dedup_counter and the verifier use 5.
				int dedupCounter = DedupCounterManager.getInstance().countUpDedupCounter();
				params.add(new BasicNameValuePair("dedup_counter", String.valueOf(dedupCounter)));
				String verifier = DedupCounterManager.getInstance().getCurrentVerifier(GarbevanController.getInstance().getConfig().getGameSecret(), GarbevanController.getSessionID());
				params.add(new BasicNameValuePair("verifier", verifier));
				// The sequential client is used for this post, while fetchUnlockedAchievements
				// uses the default client.
				GarbevanAPIClient.getSequentialClient().post(GarbevanCommand.ACHIEVEMENT_UNLOCK, params, new GarbevanAPIClient.Listener() {
					@Override
					public void onSuccess(String responseString, JSONObject json) {
						try {
							// Any JSONException, even one on a later element, sends onFailure
							// instead of a partial list.
							JSONArray responseArray = json.getJSONArray("achievements");
							List<Achievement> unlockedAchievements = new ArrayList<Achievement>();
							for (int i = 0; i < responseArray.length(); i++) {
								JSONObject achievementObject = responseArray.getJSONObject(i);
								Achievement achievement = new Achievement(achievementObject);
								unlockedAchievements.add(achievement);
							}
							listener.onSuccess(unlockedAchievements);
						} catch (JSONException e) {
							listener.onFailure(e);
						}
					}

					@Override
					public void onFailure(String responseString, Throwable error) {
						listener.onFailure(error);
					}
					
				});
		} else {
			listener.onFailure( GarbevanNewException.NOT_LOGGED_IN_ERROR );
		}
	}
	
	public static interface FetchUnlockedAchievementsListener {
		void onSuccess(List<Achievement> achievements);
		void onFailure(Throwable error);
	}
	
	/**
	 * The user and game parameters are only sent when non-null; guests and missing sessions fail
	 * at once without a request.
	 */
	public static void fetchUnlockedAchievements(User user, String gameId, final FetchUnlockedAchievementsListener listener) {
		if (user.isGuest() || !GarbevanCore.getInstance().hasActiveSession() ) {
			listener.onFailure(GarbevanNewException.NOT_LOGGED_IN_ERROR);
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
			if (user.getUsername() != null) {
				params.add(new BasicNameValuePair("user", user.getUsername()));
			}
			if (gameId != null) {
				params.add(new BasicNameValuePair("game", gameId));
			}
			GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.ACHIEVEMENT_UNLOCKS, params, new GarbevanAPIClient.Listener() {

				@Override
				public void onSuccess(String responseString, JSONObject json) {
					try {
						JSONArray responseArray = json.getJSONArray("unlocks");
						
						List<Achievement> achievements = new ArrayList<Achievement>();
						for (int i = 0; i < responseArray.length(); i++) {
							JSONObject achievementObject = responseArray.getJSONObject(i);
							Achievement achievement = new Achievement(achievementObject);
							achievements.add(achievement);
						}
						listener.onSuccess(achievements);
					} catch (JSONException e) {
						listener.onFailure(e);
					}
				}

				@Override
				public void onFailure(String responseString, Throwable error) {
					listener.onFailure(error);
				}

			});
		}
	}
	
	/**
	 * Get unlocked achievements
	 */
	public static List<Achievement> getUnlockedAchievements( User user ) {
		// Walks the master list, so the result follows master order and holds copies; unlocked ids
		// missing from the master list are dropped.
		List<Integer> unlockedAchievementIds = LocalAchievementDB.getInstance().getUnlockedAchievements(user.getUserId());
		List<Achievement> unlockedAchievements = new ArrayList<Achievement>( unlockedAchievementIds.size() );

		MasterManager masterManager = MasterManager.getInstance();
		
		List<Achievement> allAchievements = masterManager.getAchievements();
		for( Achievement achieve : allAchievements ) {
			if( unlockedAchievementIds.contains( achieve.getAchievementId() ) ) {
				unlockedAchievements.add( new Achievement( achieve ) );
			}
		}
		return unlockedAchievements;
	}
	
	/**
	 * The total is recomputed from every local unlock rather than added to the previous value.
	 */
	private static int calculateSumOfUnlockedAchievementPoints(User user) {
		int value = 0;
		for( Achievement achieve : getUnlockedAchievements(user) ) {
			value += achieve.getValue();
		}
		return value;
	}
	
	/**
	 * It show achievement notification
	 * @param achievementIds
	 * @return sum of points of the achievements not yet unlocked
	 */
	public static int showUnlockNotification(GarbevanController garbevan, List<Integer> achievementIds) {
		// Must run before the ids are unlocked locally, because ids that are already unlocked are
		// skipped and add no points.
		if (garbevan == null) {
			throw new IllegalArgumentException("Garbevan is null.");
		}
		if (achievementIds.size() < 1) {
			throw new IllegalArgumentException("achievementIds is empty.");
		}
		
		int point = 0;
		int userId = garbevan.getCurrentUser().getUserId();
		
		// Indexes the master list by id so that each requested id is looked up once.
		SparseArray<Achievement> achievementsById = new SparseArray<Achievement>();
		List<Achievement> achievements = MasterManager.getInstance().getAchievements();
		for (Achievement a : achievements) {
			achievementsById.put(a.getAchievementId(), a);
		}
		
		// Example: with ids [3, 7], where 3 is already unlocked and 7 is worth 10, the result is
		// 10 and only 7 is notified; an id that appears twice is counted and notified twice.
		for (Integer id : achievementIds) {
			if (achievementsById.get(id) == null || LocalAchievementDB.getInstance().isAchievementUnlocked(id, userId)) {
				continue;
			}
			
			// The config flag only suppresses the notification; points are still added.
			if (garbevan.getConfig().shouldShowAchievementNotification()) {
				showNotification(garbevan, achievementsById.get(id));
			}
			point += achievementsById.get(id).getValue();
		}
		
		return point;
	}
	
	/**
	 * Show Achievement notification
	 * Loads the icon on a background thread, then shows the notification on the main thread.
	 */
	private static void showNotification(final GarbevanController pnController, final Achievement achieve) {
		// Downloading the icon does network I/O, so it runs on a new thread, and the Handler moves
		// the display back onto the main looper.
		new Thread( new Runnable() {
			public void run() {
				final Drawable image = getAchievementIcon( pnController, achieve );
				new Handler( pnController.getAppContext().getMainLooper() ).post( new Runnable() {
					public void run() {
						NotificationManager.getInstance().show(image, achieve.getTitle(), achieve.getValueString(), achieve.getDescription(), null);
					}
				});
			}
		}).start();
	}
	
	public static boolean isUnlockedAchievement(int achievementId) {
		// Only negative ids are rejected; an id absent from the local database is simply reported
		// as not unlocked.
		if (achievementId < 0) {
			throw new IllegalArgumentException("Invalid achievement ID.");
		}
		
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		return LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, userId);
	}

	public static List<Integer> getLockedIDs(List<Integer> requestIDs) {
		return LocalAchievementDB.getInstance().getLockedIDs(requestIDs);
	}

	static Drawable getAchievementIcon(GarbevanController garbevan, Achievement achievement) {
		// Falls back to the bundled point icon when offline, when there is no icon URL, when the
		// file is missing.png, when decoding yields null, or when any exception occurs.
		if (garbevan.isConnectedToNetwork() && achievement.getIconUrl() != null) {
			try {
				URL iconUrl = new URL( achievement.getIconUrl() );

				// file name from the URL
				File file = new File(iconUrl.getPath());
				String fileName = file.getName();
				if (fileName.equals("missing.png")) {
					//used to avoid responding missing.png
				} else {
					InputStream is = iconUrl.openStream();
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(is);
					} finally {
						// Closes the stream even if decoding throws.
						is.close();
					}
					if (bitmap != null) {
						return new BitmapDrawable(garbevan.getAppContext().getResources(), bitmap);
					}
				}
			} catch (Exception e) {
				PNLog.e(e);
			}
		}
		return garbevan.getAppContext().getResources().getDrawable(R.drawable.pn_achievement_point_icon);
	}
}
