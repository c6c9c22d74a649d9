package com.garbevan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FunnelAnalysisManager;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.NullLeaderboardManagerListener;
import com.garbevan.api.manager.TwitterManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is a library communicating with Garbevan Service.
 */
public class Garbevan {
	public enum MarketType {
		None,
		GooglePlay,
		Amazon,
	}

	public enum MatchType {
		/**
		 * The string held by each constant is what getType returns, not the constant's name.
		 */
		Local("local"),
		Network("internet");
		private String type;
		MatchType(String _type) {
			type = _type;
		}
		/**
		 * Package-private, so the string is readable only inside com.garbevan.
		 */
		String getType() {
			return type;
		}
	}

	// =========================================================================
	// Garbevan start
	// =========================================================================
	/**
	 * The observer that the last start registered; the next start replaces it.
	 */
	private static NotificationObserver startObserver = null;

	public static final void start(Activity activity, Config config, GarbevanEventListener listener) {
		GarbevanInitializer.startGarbevan(activity, config);
		// The observer is registered only after startGarbevan returns, in place of the one that an
		// earlier start registered with its activity and listener.
		NotificationCenter.getInstance().removeObserver(startObserver);
		startObserver = new NotificationObserver() {
			@Override
			public void onNotificationReceived(GarbevanNotification notification, Map<String, Object> params) {
				switch (notification) {

				// Listener will be notified when user data updated
				case USER_UPDATED:
					// The listener passed to start is captured here and called without a null
					// check, so start needs a non-null listener.
					listener.onUserUpdated();
					break;

				case SESSION_CREATED:
					// SESSION_CREATED must carry a User under "user". A missing entry makes
					// isGuest() throw.
					User user = (User) params.get("user");

					Config config = GarbevanController.getInstance().getConfig();
					// The registration flow starts only when all three hold: the user is a guest,
					// IMEI login is off, and automatic registration is on. It starts before the
					// game's listener hears about the login.
					if (user.isGuest() && config.isIMEILoginDisabled()
							&& config.shouldShowRegistrationAutomaticallly()) {
						LaunchDashboard.startInitialProcedureWithUserKey(activity);
					}

					// Listener will be notified when user has logged in
					listener.onUserDidLogin(user);

					// If show_version_up_notification flag of config is true
					// and new version available, notification will be shown
					if (config.shouldShowVersionUpNotification()) {
						if (isNewVersionAvailable()) {
							showVersionUpNotification(activity);
						}
					}
					break;

				// Listener will be notified when user data synchronized
				case DATA_SYNCHRONIZED:
					listener.onUserDidLoginWithDataSynced();
					break;

				case DASHBOARD_APPEARED:
					listener.onDashboardAppeared();
					break;

				case DASHBOARD_DISAPPEARED:
					listener.onDashboardDisappeared();
					break;

				case SUSPENDED_PURCHASE_FINISHED:
					listener.onSuspendedPurchaseFinished((String)params.get("product_id"));
					break;

				}
			}
		};
		NotificationCenter.getInstance().registerObserver(startObserver);
	}

	/**
	 * Delay in milliseconds before the version-up notification is posted.
	 */
	private static final long SHOW_VERSION_UP_NOTIFICATION_DELAY = 1500L;
	/**
	 * @return True if latest version of game is greater than
	 * game-version defined in config.
	 */
	private static boolean isNewVersionAvailable() {
		boolean result = false;
		String currentGameVersion = GarbevanController.getInstance().getCurrentGame().getVersion();
		if (currentGameVersion != null) {
			int currentVersionValue = MiscUtil.convertStringVersionToInteger(currentGameVersion);
			int configVersionValue = MiscUtil.convertStringVersionToInteger(GarbevanController.getInstance().getConfig().mGameVersion);
			// Strictly greater, so equal versions give false. Both strings go through the same
			// integer conversion, so they only compare correctly if they share one version format.
			// A null current version also gives false and skips the config lookup.
			result = currentVersionValue > configVersionValue;
		}
		return result;
	}

	/**
	 * Show notification if new version of game available.
	 */
	private static void showVersionUpNotification(final Activity activity) {
		// The Runnable goes to the activity's main looper. This lets the notification view be
		// built on the UI thread even when the observer callback arrives on another thread.
		Handler handler = new Handler(activity.getMainLooper());
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int iconResourceId = R.drawable.pn_notification_garbevan_icon;
				String title = String.format(activity.getString(R.string.PN_UI_New_version_available),
						GarbevanController.getInstance().getCurrentGame().getVersion());
				String body = activity.getString(R.string.PN_UI_Click_here_to_get_new_version);
				NotificationManager.getInstance().show(
						activity.getApplicationContext().getResources(),
						iconResourceId, title, body, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MarketUtil.searchAndroidMarketForPackage(
								activity.getApplicationContext(),
								activity.getPackageName());
					}
				});
			}
		};
		// The notification shows 1500 ms after the session is created, not at once.
		handler.postDelayed(r, SHOW_VERSION_UP_NOTIFICATION_DELAY);		
	}

	// =========================================================================
	// Garbevan Controller
	// =========================================================================
	private static GarbevanController getController() {
		return GarbevanController.getInstance();
	}

	// =========================================================================
	// State
	// =========================================================================
	/**
	 * @return True if Garbevan has been started, false otherwise.
	 */
	public static final boolean isAvailable() {
		// Relies on getInstance returning null until start has run.
		return getController() != null;
	}

	/**
	 * @return True if logged in to Garbevan server, false otherwise
	 */
	public static final boolean isLoggedIn() {
		if (getController() == null) {
			return false;
		} else {
			// A started controller is not enough; the core must also hold an active session.
			return GarbevanCore.getInstance().hasActiveSession();
		}
	}

	/**
	 * @return True if agreed about privacy policy, false otherwise.
	 */
	public static final boolean hasAcceptanceOfPrivacyPolicy() {
		if (getController() == null) {
			return false;
		} else {
			// Acceptance is read from preferences for the agreement version held in
			// InternalSettings.
			return Preferences.getStateOfAgreement(getController().getAppContext(), InternalSettings.mAgreementVersion);
		}
	}

	/**
	 * @return Session ID of current session.
	 */
	public static final String getSessionId() {
		// Not guarded by the started check, unlike the other state getters.
		return GarbevanController.getSessionID();
	}

	/**
	 * @return Representation of current user.
	 */
	public static final User getCurrentUser() {
		return getCurrentUser(null);
	}

	public static final User getCurrentUser(Context context) {
		// Once started, the live user always wins. Before that, a context allows falling back to
		// the user cached in preferences.
		if (getController() != null) {
			return getController().getCurrentUser();
		} else if (context != null) {
			return Preferences.getCachedUser(context);
		} else {
			// Return null if Garbevan is not available.
			return null;
		}
	}

	public interface FollowUserListener {
		void onSuccess();
		void onFailure(GarbevanError error);
	}
	public static final void followUserByName(String target, final FollowUserListener listener) {
		if (getController() == null) {
			if (listener != null) {
				listener.onFailure(GarbevanError.getNotLoggedInError());
			}
			return;
		}

		UserManager.follow(target, new UserManager.FollowUserListener() {
			@Override
			public void onSuccess() {
				// The listener is checked for null only on the not-started path. Once started it
				// must be non-null.
				listener.onSuccess();
			}
			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(new GarbevanError(error));
			}
		});
	}

	// =========================================================================
	// Twitter
	// =========================================================================
	/**
	 * Check if user has linked with Twitter.
	 * 
	 * @return true if linked, false otherwise
	 */
	public static final boolean isTwitterLinked() {
		boolean result = false;
		if (getController() != null) {
			User user = getController().getCurrentUser();
			// A user ID of 0 is treated as no logged-in account, so the link is reported as false.
			if (user != null && user.getUserId() != 0) {
				result = user.isLinkTwitter();
			}
		}
		return result;
	}

	/**
	 * Listener will be notified when posting to Twitter
	 */
	public interface PostTweetListener {
		void onSuccess();
		void onFailure(GarbevanError error);
	}
	/**
	 * Post a message to Twitter
	 * 
	 * @param text Tweet message to post
	 * @param listener Listener
	 */
	public static final void postTweet(String text, PostTweetListener listener) {
		if (getController() == null) {
			if (listener != null) {
				listener.onFailure(GarbevanError.getNotLoggedInError());
			}
		} else {
			final PostTweetListener l = listener;
			String token  = getController().getInternalSettings().getTwitterAccessToken();
			String secret = getController().getInternalSettings().getTwitterTokenSecret();
			// A missing token or secret fails at once without any network call. The listener must
			// be non-null on this path.
			if (token == null || secret == null) {
				l.onFailure(new GarbevanError(new Throwable("Access token is not found.")));
			} else {
				TwitterManager.tweet(token, secret, text, new TwitterManager.TweetListener() {
					@Override
					public void onSuccess() {
						l.onSuccess();
					}
					@Override
					public void onFailure(Throwable error) {
						l.onFailure(new GarbevanError(error));
					}
				});
			}
		}
	}

	// =========================================================================
	// Facebook
	// =========================================================================
	/**
	 * Check if user has linked with Facebook.
	 * 
	 * @return true if linked, false otherwise
	 */
	public static final boolean isFacebookLinked() {
		boolean result = false;
		if (getController() != null) {
			User user = getController().getCurrentUser();
			if (user != null && user.getUserId() != 0) {
				result = user.isLinkFacebook();
			}
		}
		return result;
	}

	public interface PostToFacebookWallListener {
		void onSuccess();
		void onFailure(Throwable error);
	}
	/**
	 * Post a text to Facebook wall.
	 * 
	 * @param message A text you want to post.
	 * @param listener Listener
	 */
	public static final void postToFacebookWall(String message, PostToFacebookWallListener listener) {
		if (getController() == null) {
			if (listener != null) {
				// When Garbevan isn't started, the failure carries a null Throwable, so listeners
				// must tolerate a null error.
				listener.onFailure(null);
			}
		} else {
			final PostToFacebookWallListener l = listener;
			// "me" targets the wall of the user that owns the stored Facebook token.
			FacebookManager.postToWall(
					"me",
					message,
					GarbevanController.getInstance().getInternalSettings().getFacebookToken(),
					new FacebookManager.PostToWallListener() {
						@Override
						public void onSuccess() {
							l.onSuccess();
						}
						@Override
						public void onFailure(Throwable error) {
							l.onFailure(error);
						}
					});
		}
	}

	public interface RequestToFacebookListener {
		void onSuccess(String response);
		void onFailure(HttpFailureException exception);
	}

	// =========================================================================
	// Dashboard launch
	// =========================================================================
	/**
	 * Launches dashboard.
	 * 
	 * @param activity Activity
	 */
	public static final void launchDashboard(Activity activity) {
		if (getController() != null) {
			LaunchDashboard.home(activity);
		}
	}

	/**
	 * Launches dashboard with leaderboards view.
	 * 
	 * @param activity Activity
	 */
	public static final void launchDashboardWithLeaderboardsView(Activity activity) {
		if (getController() != null) {
			LaunchDashboard.leaderboard(activity);
		}
	}

	/**
	 * Launches dashboard with achievements view.
	 * 
	 * @param activity Activity
	 */
	public static final void launchDashboardWithAchievementsView(Activity activity) {
		if (getController() != null) {
			LaunchDashboard.achievement(activity);
		}
	}

	/**
	 * Launches dashboard with store view.
	 * 
	 * @param activity Activity
	 */
	public static final void launchDashboardWithStoreView(Activity activity) {
		if (getController() != null) {
			LaunchDashboard.store(activity);
		}
	}

	/**
	 * Launches dashboard with item detail view of the specified item.
	 * 
	 * @param activity Activity
	 * @param identifier Identifier of target item.
	 */
	public static final void launchDashbaordWithMerchandiseDetailView(Activity activity, String identifier) {
		if (getController() != null) {
			LaunchDashboard.merchandiseDetail(activity, identifier);
		}
	}

	/**
	 * Launches dashboard with setting view.
	 * 
	 * @param activity Activity
	 */
	public static final void launchDashboardWithSettingsView(Activity activity) {
		if (getController() != null) {
			LaunchDashboard.setting(activity);
		}
	}

	/**
	 * Launches dashboard with network match view.
	 * 
	 * @see #launchDashboardWithLobbyOfMatchView(Activity, int, MatchType)
	 * 
	 * @param activity Activity
	 */
	public static final void launchDashboardWithNetworkMatchView(Activity activity) {
		if (getController() != null) {
			LaunchDashboard.networkMatch(activity);
		}
	}

	/**
	 * Returns false when Garbevan isn't started. Otherwise it returns the dashboard's own result.
	 */
	public static final boolean launchDashboardWithLobbyOfMatchView(Activity activity, int matchId, MatchType matchType) {
		if (getController() == null) {
			return false;
		} else {
			return LaunchDashboard.lobbyOfMatch(activity, matchId, matchType);
		}
	}

	// =========================================================================
	// Achievement
	// =========================================================================
	/**
	 * Returns achievements of the game.
	 * 
	 * @return Array of achievements.
	 */
	public static final List<Achievement> getAchievements() {
		if (getController() == null) {
			return null;
		} else {
			return MasterManager.getInstance().getAchievements();
		}
	}

	/**
	 * Returns achievements unlocked by current user.
	 * 
	 * @return Array of achievements.
	 */
	public static final List<Achievement> getUnlockedAchievements() {
		if (getController() == null) {
			return null;
		} else {
			return AchievementManager.getUnlockedAchievements(GarbevanController.getInstance().getCurrentUser());
		}
	}

	/**
	 * Unlock a achievement.
	 * 
	 * @param achievementID
	 */
	public static final void unlockAchievement(int achievementID) {
		if (getController() != null) {
			// A single ID is wrapped in a list so that it takes the same locked-ID filtering path.
			ArrayList<Integer> target = new ArrayList<Integer>();
			target.add(achievementID);
			unlockAchievements(target);
		}
	}

	/**
	 * Unlock multiple achievement at once. 
	 * 
	 * @param identifiers
	 */
	public static final void unlockAchievements(ArrayList<Integer> identifiers) {
		if (getController() != null) {
			// Only IDs not yet unlocked are forwarded. If every ID is already unlocked, or the
			// list is empty, no unlock request is made.
			List<Integer> lockedIDs = AchievementManager.getLockedIDs(identifiers);
			if (lockedIDs.size() != 0) {
				getController().unlockAchievements(lockedIDs);
			}
		}
	}

	/**
	 * Check if a achievement is unlocked.
	 * 
	 * @param achievementID
	 * @return True if an achievement is unlocked, false otherwise.
	 */
	public static final boolean isAchievementUnlocked(int achievementID) {
		return (getController() != null) ? AchievementManager.isUnlockedAchievement(achievementID) : false;
	}

	// =========================================================================
	// Item
	// =========================================================================
	public static final List<Item> getItems() {
		if (getController() == null) {
			return null;
		} else {
			return MasterManager.getInstance().getItems();
		}
	}

	public static final List<ItemCategory> getItemCategories() {
		return (getController() == null) ?
				null : MasterManager.getInstance().getCategories();
	}

	public static final List<Merchandise> getMerchandises() {
		return (getController() == null) ?
				null : MasterManager.getInstance().getMerchandises();
	}

	/**
	 * These are empty subtypes. They let acquire and consume calls take distinct listener types
	 * while sharing one callback shape.
	 */
	public interface AcquireItemListener extends ItemHistory.ChangeItemQuantityListener {}
	public interface ConsumeItemListener extends ItemHistory.ChangeItemQuantityListener {}

	public static final long acquireItem(int id, long count, AcquireItemListener listener)
			throws IllegalStateException, IllegalArgumentException {

		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		// Item IDs start at 1 and counts must be positive. Every item method rejects anything else
		// before contacting the controller.
		if (id < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if (count < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		return ItemManager.acquireOrConsumeItem(id, count, listener);
	}

	public static final long consumeItem(int id, long count, ConsumeItemListener listener)
			throws IllegalStateException, IllegalArgumentException {

		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if (id < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if (count < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		// Acquire and consume share one path, and the sign of the count tells them apart. For
		// example, consumeItem(5, 3, l) passes -3. Because count is at least 1, the negated value
		// is always at most -1.
		return ItemManager.acquireOrConsumeItem(id, -count, listener);
	}

	public static final void acquireItemDirectly(int id, long count, AcquireItemListener listener)
			throws IllegalStateException, IllegalArgumentException {

		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if (id < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if (count < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().acquireItemDirectly(id, count, listener);
	}

	public static final void consumeItemDirectly(int id, long count, ConsumeItemListener listener)
			throws IllegalStateException, IllegalArgumentException {

		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if (id < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if (count < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().consumeItemDirectly(id, count, listener);
	}

	/**
	 * A not-started state throws IllegalStateException, just like the other item methods.
	 */
	public static final long quantityOfItem(int id) throws IllegalStateException, IllegalArgumentException {
		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if (id < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		return getController().quantityOfItem(id);
	}

	public interface GetQuantityOfItemListener {
		void onSuccess(ItemOwnership ownership);
		void onFailure(GarbevanError error);
	}
	public static final void getQuantityOfItemDirectly(int id, GetQuantityOfItemListener listener)
			throws IllegalStateException, IllegalArgumentException {

		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if (id < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().getQuantityOfItemDirectly(id, listener);
	}

	// =========================================================================
	// In-App purchase
	// =========================================================================
	/**
	 * purchase results
	 */
	public interface PurchaseListener {
		void onSuccess();
		void onFailure(String message);
	}

	/**
	 * Purchase items in IAP.
	 * 
	 * @param productId product identifier
	 * @param listener listener
	 */
	public static final void purchase(String productId, PurchaseListener listener) {
		// Purchase reports bad state and bad arguments by throwing, not through the listener.
		if (getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if (productId == null) {
			throw new IllegalArgumentException("Product ID is null.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().purchase(productId, listener);
	}

	// =========================================================================
	// Leaderboard
	// =========================================================================
	public static final List<Leaderboard> getLeaderboards() {
		if (getController() == null) {
			return null;
		} else {
			return MasterManager.getInstance().getLeaderboards();
		}
	}

	public interface FetchRankOnLeaderboardListener {
		void onSuccess(Rank ranks);
		void onFailure(GarbevanError error);
	}
	/**
	 * Fetch and get the rank of current user on leaderboard for the "forever" period.
	 * 
	 * @param leaderboardId leaderboard id
	 * @param l listener
	 */
	public static final void fetchRankOnLeaderboard(int leaderboardId, FetchRankOnLeaderboardListener l) {
		// The default period is "forever".
		fetchRankOnLeaderboard(leaderboardId, "forever", l);
	}
	/**
	 * Fetch and get the rank of current user on leaderboard of specified period.
	 * 
	 * @param leaderboardId leaderboard id
	 * @param period period
	 * @param l listener
	 */
	public static final void fetchRankOnLeaderboard(int leaderboardId, String period, FetchRankOnLeaderboardListener l) {
		final FetchRankOnLeaderboardListener listener = l;
		if (getController() == null) {
			if (listener != null) {
				listener.onFailure(GarbevanError.notLoggedInError);
			}
			return;
		} else {
			LeaderboardManager.fetchRanks(
					String.valueOf(leaderboardId),
					GarbevanController.getInstance().getCurrentUser().getUsername(),
					period, null,
					new LeaderboardManager.FetchRanksListener() {
						@Override
						public void onSuccess(List<Rank> ranks) {
							// Only the first rank in the reply reaches the listener, so the reply
							// must hold at least one.
							listener.onSuccess(ranks.get(0));
						}
						@Override
						public void onFailure(Throwable exn) {
							listener.onFailure(new GarbevanError(exn));
						}
					});
		}
	}

	public interface FetchRankOnAllLeaderboardListener {
		void onSuccess(List<Rank> ranks);
		void onFailure(GarbevanError error);
	}
	/**
	 * Fetch the latest ranks on all leaderboards from server.
	 * The response content depends on what leaderboards are used on your game.
	 * 
	 * @param l listener
	 */
	public static final void fetchAllLeaderboardsRank(FetchRankOnAllLeaderboardListener l) {
		final FetchRankOnAllLeaderboardListener listener = l;
		// When Garbevan isn't started this does nothing, and the listener is never called.
		if (getController() != null) {
			LeaderboardManager.fetchRanks(
					LeaderboardManager.getAllLeaderboardIdsString(","),
					GarbevanController.getInstance().getCurrentUser().getUsername(),
					"forever", null,
					new LeaderboardManager.FetchRanksListener() {
						@Override
						public void onSuccess(List<Rank> ranks) {
							listener.onSuccess(ranks);
						}
						@Override
						public void onFailure(Throwable exn) {
							listener.onFailure(new GarbevanError(exn));
						}
					});
		}
	}

	public interface FetchScoresOnLeaderboardListener {
		void onSuccess(List<Rank> scores);
		void onFailure(GarbevanError error);
	}
	/**
	 * Fetch scores from server of specified leaderboard, period, starting index, and limitation.
	 * 
	 * @param id Leaderboard ID
	 * @param period Period
	 * @param start Starting index
	 * @param limit Limitation(max count)
	 * @param l Listener
	 */
	public static final void fetchScoresOnLeaderboard(
			int id, String period, int start, int limit, FetchScoresOnLeaderboardListener l) {
		final FetchScoresOnLeaderboardListener listener = l;
		if (getController() == null) {
			if (listener != null) {
				listener.onFailure(GarbevanError.notLoggedInError);
			}
		} else {
			LeaderboardManager.fetchScores(
					id, period, null, start, limit, null,
					new LeaderboardManager.FetchScoresListener() {
						@Override
						public void onSuccess(List<Rank> scores) {
							// Unlike the other fetch methods, these callbacks check for a null
							// listener, so passing null is allowed.
							if (listener != null) {
								listener.onSuccess(scores);
							}
						}
						@Override
						public void onFailure(Throwable exn) {
							if (listener != null) {
								listener.onFailure(new GarbevanError(exn));
							}
						}
					});
		}
	}
	/**
	 * @see #fetchScoresOnLeaderboard(int, String, int, int, FetchScoresOnLeaderboardListener)
	 */
	public static final void fetchScoresOnLeaderboard(
			int id, int start, int limit, FetchScoresOnLeaderboardListener listener) {
		// The default period is "forever".
		fetchScoresOnLeaderboard(id, "forever", start, limit, listener);
	}

	public interface FetchLatestLeaderboardsScoreListener {
		void onSuccess(List<Rank> ranks);
		void onFailure(GarbevanError error);
	}
	/**
	 * Fetch ranks from server of specified leaderboards.
	 * "Rank" means score ranking of a leaderboard. user's Rank means user's score on a leaderboard.
	 * 
	 * @param list ArrayList of leaderboard identifiers
	 * @param l Listener
	 */
	public static final void fetchLatestLeaderboardsScore(
			ArrayList<Integer> list, FetchLatestLeaderboardsScoreListener l) {
		final FetchLatestLeaderboardsScoreListener listener = l;
		if (getController() != null) {
			// The chosen IDs go out as a comma-joined string. When Garbevan isn't started the
			// listener is never called.
			LeaderboardManager.fetchLatestScores(
					LeaderboardManager.getLeaderboardIdsString(",", list),
					new LeaderboardManager.FetchLatestScoresListener() {
						@Override
						public void onSuccess(List<Rank> ranks) {
							listener.onSuccess(ranks);
						}
						@Override
						public void onFailure(Throwable exn) {
							listener.onFailure(new GarbevanError(exn));
						}
					});
		}
	}

	/**
	 * Post scores to the leaderboards directly.
	 * 
	 * @param newScore Score
	 * @param id Leaderboard ID
	 * @param incremental Incremental
	 * @param listener Listener
	 */
	public static final synchronized void postScoreDirectly(long newScore, int id, boolean incremental, PostScoreListener listener) {
		if (getController() == null) {
			if (listener != null) {
				listener.onFailure(GarbevanError.notLoggedInError);
			}
			return;
		}
		getController().postScoreDirectly(newScore, id, incremental, listener);
	}

	// ================
	// Score for Leaderboard
	// ================

	/**
	 * Listener notified with the result of posting a score.
	 */
	public interface PostScoreListener {
		void onSuccess(long newScore);
		void onFailure(GarbevanError error);
	}
	/**
	 * Post a score for leaderboard.
	 * 
	 * @param totalScore Score
	 * @param leaderboardId Leaderboard ID
	 * @param incremental Incremental
	 * @param listener Listener
	 */
	public static final synchronized long postScore(
			long totalScore, int leaderboardId, boolean incremental, PostScoreListener listener) {
		if (getController() == null) {
			if (listener != null) {
				listener.onFailure(GarbevanError.notLoggedInError);
			}
			// -1 signals that Garbevan isn't started. The listener, if any, has already been told.
			return -1;
		} else {
			// The return value comes back as soon as the request is made. The listener is notified
			// later, through one of the three callbacks below.
			return LeaderboardManager.postScore(totalScore, leaderboardId, incremental,
					new NullLeaderboardManagerListener(null) {
				@Override
				public void onLeaderboardPostSuccess(Rank scoreRanking) {
					if (listener != null) {
						listener.onSuccess(scoreRanking.getScore());
					}
				}
				@Override public void onFailure(GarbevanError error) {
					if (listener != null) {
						listener.onFailure(error);
					}
				}
				// Exceptions and server errors both reach the caller as a GarbevanError. An
				// exception is wrapped with no response attached.
				@Override public void onException(Exception exn) {
					if (listener != null) {
						listener.onFailure(new GarbevanError(null, exn));
					}
				}
			});
		}
	}

	/**
	 * Post a score for leaderboard.
	 * 
	 * @param score Score
	 * @param identifier Leaderboard ID
	 * @param incremental Incremental
	 */
	public static final long postScore(long score, int identifier, boolean incremental) {
		return postScore(score, identifier, incremental, null);
	}

	/**
	 * @see #postScore(long, int, boolean)
	 */
	public static final long postScore(long score, int identifier) {
		return postScore(score, identifier, false, null);
	}

	public interface PostFloatScoreListener {
		void onSuccess(float newScore);
		void onFailure(GarbevanError error);
	}
  /**
   * Post a float score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   * @param listener Listener
   */
  public static final float postFloatScore(
      float score, int leaderboardId, boolean incremental, PostFloatScoreListener listener) {

    if (getController() == null) {
      if (listener != null) {
        listener.onFailure(GarbevanError.notLoggedInError);
      }
      return -1;
    } else {
      LeaderboardFormat format =
        MasterManager.getInstance().getLeaderboardById(leaderboardId).getFormat();
      PostScoreListener scoreListener = null;

      if (listener != null) {
        // The wrapper is created only when a listener is given. A null listener passes null down
        // to postScore, which then notifies no one.
        scoreListener = new PostScoreListener() {
          @Override
          public void onSuccess(long newScore) {
            listener.onSuccess(LeaderboardManager.toFloatScore(newScore, format));
          }

          @Override
          public void onFailure(GarbevanError error) {
            listener.onFailure(error);
          }
        };
      }
      try {
        // The float becomes the leaderboard's long representation using its format. The returned
        // value converts the posted long back with the same format. A value the format rejects
        // reports a failure and returns 0f, not the -1 used when Garbevan isn't started.
        long longScore = LeaderboardManager.fromFloatScore(score, format);
        return LeaderboardManager.toFloatScore(postScore(longScore, leaderboardId, incremental, scoreListener), format);
      } catch (InvalidParameterException e) {
        if (listener != null) {
          listener.onFailure(new GarbevanError(null, e));
        }
        // 0f marks a rejected score value. It can be told apart from -1, which means not started.
        return 0f;
      }
    }
  }

  /**
   * Post a float score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   */
  public static final float postFloatScore(float score, int leaderboardId, boolean incremental) {
    return postFloatScore(score, leaderboardId, incremental, null);
  }

  /**
   * Post a float score for Leaderboard
   *
   * @param score Float score
   * @param leaderboardId Leaderboard id
   */
  public static final float postFloatScore(float score, int leaderboardId) {
    return postFloatScore(score, leaderboardId, false, null);
  }

	public interface PostTimeScoreListener {
		void onSuccess(double newScore);
		void onFailure(GarbevanError error);
	}
  /**
   * Post a time score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   * @param listener Listener
   */
  public static final double postTimeScore(
      double score, int leaderboardId, boolean incremental, PostTimeScoreListener listener) {

    if (getController() == null) {
      if (listener != null) {
        listener.onFailure(GarbevanError.notLoggedInError);
      }
      return -1;
    } else {
      LeaderboardFormat format =
        MasterManager.getInstance().getLeaderboardById(leaderboardId).getFormat();
      PostScoreListener scoreListener = null;

      if (listener != null) {
        scoreListener = new PostScoreListener() {
          @Override
          public void onSuccess(long newScore) {
            listener.onSuccess(LeaderboardManager.toTimeScore(newScore, format));
          }

          @Override
          public void onFailure(GarbevanError error) {
            listener.onFailure(error);
          }
        };
      }
      try {
        // The time value is encoded as a long using the leaderboard's format. On rejection the
        // method returns 0, while -1 means Garbevan isn't started.
        long longScore = LeaderboardManager.fromTimeScore(score, format);
        return LeaderboardManager.toTimeScore(postScore(longScore, leaderboardId, incremental, scoreListener), format);
      } catch (InvalidParameterException e) {
        if (listener != null) {
          listener.onFailure(new GarbevanError(null, e));
        }

        // 0L is widened to the double return type, so callers see 0.0.
        return 0L;
      }
    }
  }

  /**
   * Post a time score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   */
  public static final double postTimeScore(double score, int leaderboardId, boolean incremental) {
    return postTimeScore(score, leaderboardId, incremental, null);
  }

  /**
   * Post a time score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   */
  public static final double postTimeScore(double score, int leaderboardId) {
    return postTimeScore(score, leaderboardId, false, null);
  }

	public interface PostMoneyScoreListener {
		void onSuccess(long newScore);
		void onFailure(GarbevanError error);
	}
  /**
   * Post a money score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   * @param listener Listener
   */
  public static final long postMoneyScore(
      long score, int leaderboardId, boolean incremental, PostMoneyScoreListener listener) {

    if (getController() == null) {
      if (listener != null) {
        listener.onFailure(GarbevanError.notLoggedInError);
      }
      return -1;
    } else {
      Leaderboard leaderboard = MasterManager.getInstance().getLeaderboardById(leaderboardId);
      PostScoreListener scoreListener = null;

      if (listener != null) {
        // This wrapper passes the long score through unchanged. No format conversion is needed for
        // whole-number money.
        scoreListener = new PostScoreListener() {
          @Override
          public void onSuccess(long newScore) {
            listener.onSuccess(newScore);
          }

          @Override
          public void onFailure(GarbevanError error) {
            listener.onFailure(error);
          }
        };
      }
      // Only MoneyWholeNumbers leaderboards accept this call. Any other format posts nothing,
      // reports a failure and returns 0.
      if (leaderboard.getFormat() == LeaderboardFormat.LeaderboardFormatMoneyWholeNumbers) {
        return postScore(score, leaderboardId, incremental, scoreListener);
      } else {
        if (listener != null) {
          listener.onFailure(new GarbevanError(null, 0, "unknown", "",
            "Leaderboard format is required MoneyWholeNumbers."));
        }

        return 0l;
      }
    }
  }

  /**
   * Post a money score for Leaderboard
   *
   * @param score Score
   * @param identifier Leaderboard id
   * @param incremental Incremental flag
   */
  public static final long postMoneyScore(long score, int identifier, boolean incremental) {
    return postMoneyScore(score, identifier, incremental, null);
  }

  /**
   * Post a money score for Leaderboard
   *
   * @param score Score
   * @param identifier Leaderboard id
   */
  public static final long postMoneyScore(long score, int identifier) {
    return postMoneyScore(score, identifier, false, null);
  }

	public interface PostFloatMoneyScoreListener {
		void onSuccess(float newScore);
		void onFailure(GarbevanError error);
	}
  /**
   * Post a money score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   * @param listener Listener
   */
  public static final float postFloatMoneyScore(
      float score, int leaderboardId, boolean incremental, PostFloatMoneyScoreListener listener) {

    if (getController() == null) {
      if (listener != null) {
        listener.onFailure(GarbevanError.notLoggedInError);
      }
      return -1;
    } else {
      LeaderboardFormat format =
        MasterManager.getInstance().getLeaderboardById(leaderboardId).getFormat();
      PostScoreListener scoreListener = null;

      if (listener != null) {
        scoreListener = new PostScoreListener() {
          @Override
          public void onSuccess(long newScore) {
            listener.onSuccess(LeaderboardManager.toFloatMoneyScore(newScore, format));
          }

          @Override
          public void onFailure(GarbevanError error) {
            listener.onFailure(error);
          }
        };
      }
      try {
        // Same encode, post and decode round trip as postFloatScore, but using the money
        // conversions.
        long longScore = LeaderboardManager.fromFloatMoneyScore(score, format);
        return LeaderboardManager.toFloatMoneyScore(postScore(longScore, leaderboardId, incremental, scoreListener), format);
      } catch (InvalidParameterException e) {
        if (listener != null) {
          listener.onFailure(new GarbevanError(null, e));
        }
        return 0f;
      }
    }
  }

  /**
   * Post a money score for Leaderboard
   *
   * @param score Score
   * @param leaderboardId Leaderboard id
   * @param incremental Incremental flag
   */
  public static final float postFloatMoneyScore(float score, int leaderboardId, boolean incremental) {
    return postFloatMoneyScore(score, leaderboardId, incremental, null);
  }

  /**
   * Post a money score for Leaderboard
   *
   * @param score Score
   * @param leaderboard Leaderboard id
   */
  public static final float postFloatMoneyScore(float score, int leaderboard) {
    // Delegates through the three-argument overload, which ends in the same call with a null
    // listener.
    return postFloatMoneyScore(score, leaderboard, false);
  }

	// =========================================================================
	// Get latest score
	// =========================================================================
	/**
	 * Get latest score on leaderboard.
	 * 
	 * @param leaderboardId Leaderboard ID
	 * @return Latest score, or -1 if error
	 */
	public static final long latestScoreOnLeaderboard(int leaderboardId) {
		GarbevanController pnController = getController();
		if (pnController == null) {
			PNLog.w("Garbevan has not been started.");
			return -1;
		} else {
			Leaderboard leaderboard = MasterManager.getInstance().getLeaderboardById(leaderboardId);
			// This is the only latest-score method that checks the leaderboard ID. An unknown ID
			// returns -1, the same as not started.
			if (leaderboard != null) {
				return LeaderboardManager.latestScoreOnLeaderboard(leaderboard, pnController.getCurrentUser());
			} else {
				return -1;
			}
		}
	}
  /**
   * Get latest score on leaderboard.
   *
   * @param leaderboardId Leaderboard ID
   * @return Latest score, or -1 if Garbevan hasn't been started
   */
  public static final float latestFloatScoreOnLeaderboard(int leaderboardId) {
    GarbevanController pnController = getController();
    // The leaderboard lookup is passed on without a null check.
    return (pnController == null) ?
      -1f : LeaderboardManager.latestFloatScoreOnLeaderboard(
        MasterManager.getInstance().getLeaderboardById(leaderboardId), pnController.getCurrentUser());
  }

  /**
   * Get latest score on leaderboard.
   *
   * @param leaderboardId Leaderboard ID
   * @return Latest score, or -1 if Garbevan hasn't been started
   */
  public static final double latestTimeScoreOnLeaderboard(int leaderboardId) {
    GarbevanController pnController = getController();
    return (pnController == null) ?
      -1d : LeaderboardManager.latestTimeScoreOnLeaderboard(
        MasterManager.getInstance().getLeaderboardById(leaderboardId), pnController.getCurrentUser());
  }

  /**
   * Get latest score on leaderboard.
   *
   * @param leaderboardId Leaderboard ID
   * @return Latest score, or -1 if Garbevan hasn't been started
   */
  public static final long latestMoneyScoreOnLeaderboard(int leaderboardId) {
    GarbevanController pnController = getController();
    return (pnController == null) ?
      -1l : LeaderboardManager.latestMoneyScoreOnLeaderboard(
        MasterManager.getInstance().getLeaderboardById(leaderboardId), pnController.getCurrentUser());
  }

  /**
   * Get latest score on leaderboard.
   *
   * @param leaderboardId Leaderboard ID
   * @return Latest score, or -1 if Garbevan hasn't been started
   */
  public static final float latestFloatMoneyScoreOnLeaderboard(int leaderboardId) {
    GarbevanController pnController = getController();
    return (pnController == null) ?
      -1f : LeaderboardManager.latestFloatMoneyScoreOnLeaderboard(
        MasterManager.getInstance().getLeaderboardById(leaderboardId), pnController.getCurrentUser());
  }

	// =========================================================================
	// Match
	// =========================================================================
	public static final MatchSession getGameSession() {
		if (getController() == null) {
			return null;
		} else {
			return getController().getGameSession();
		}
	}

	public static final List<Lobby> getLobbies() {
		if (getController() == null) {
			return null;
		} else {
			return MasterManager.getInstance().getLobbies();
		}
	}

	public static void setGameSessionListener(GameSessionListener listener) {
		if (getController() == null) {
			// Unlike the item and purchase methods, a not-started state throws
			// NullPointerException here.
			throw new NullPointerException("Can't use Garbevan.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Argument Error");
		}
		getController().setGameSessionListener(listener);
	}

	// =========================================================================
	// Funnel Analysis
	// =========================================================================
	/**
	 * Track funnel.
	 * 
	 * @param step Name of step.
	 * @return False if Garbevan hasn't been started, otherwise the result of tracking.
	 */
	public static final boolean trackFunnel(String step) {
		// Returns false when Garbevan isn't started, so false alone doesn't show that tracking
		// failed.
		return (getController() == null) ?
				false : FunnelAnalysisManager.getInstance().trackFunnel(step);
	}
}
