/*
 * Handles session lifecycle events. When a session is created it records the new user and game,
 * caches their data, restarts HTTP event observation, sets up the TCP back channel, NAT check, UDP
 * listeners and heartbeat when Internet Match is enabled, fetches web UI updates with a delayed
 * retry, and posts SESSION_CREATED. The two static instances run the base creation handling first
 * and then differ: one fetches social tokens and starts a synchronization whose outcome is
 * reported, the other starts a synchronization with no listener. As a TCP event listener it
 * deactivates and re-verifies the session on disconnect, and restarts login when the current
 * session is deleted. As an image URL listener it saves the user's icon URL and shows the login
 * notification.
 */
package com.garbevan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.db.DataSynchronizer.DataSynchronizerListener;
import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.ForceUpdateManager;
import com.garbevan.api.manager.FunnelAnalysisManager;
import com.garbevan.api.manager.SocialServiceManager;
import com.garbevan.api.manager.SocialServiceManager.FetchTokensListener;
import com.garbevan.api.manager.SocialServiceManager.Token;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.StoreManager;
import com.garbevan.api.manager.TwitterManager;
import com.garbevan.api.manager.TwitterManager.VerifyTokenListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.api.match.internet.HeartbeatManager;
import com.garbevan.api.networklmpl.http.BackgroundImgDownloader;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.event.TCPEventListener;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.TimeUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbevanCoreSessionManagerListener implements
		TCPEventListener,
		UserManager.getImageURLUserListener {
	/**
	 * Calls the base handling first, so the current user and game are already replaced when the
	 * token checks read getCurrentUser.
	 */
	public static GarbevanCoreSessionManagerListener createSessionListener = new GarbevanCoreSessionManagerListener() {
		@Override
		public void onSessionCreated(String sessionID, User user, Game game,
				List<Splash> splashes) {
			super.onSessionCreated(sessionID, user, game, splashes);
			// Token fetching and synchronization are both started here, and neither waits for the
			// other to finish.
			fetchSocialTokens();
			startSynchronization();
		}

		private void fetchSocialTokens() {
			String gameSecret = GarbevanController.getInstance().getConfig()
					.getGameSecret();
			SocialServiceManager.fetchTokens(gameSecret,
					new FetchTokensListener() {
						@Override
						public void onSuccess(Map<String, Token> tokens) {
							// Tokens are looked up by service key, and a service with no entry in
							// the map is simply not verified.
							Token twitterToken = tokens.get("twitter");
							if (twitterToken != null) {
								verifyTwitterToken(twitterToken);
							}
							Token facebookToken = tokens.get("facebook");
							if (facebookToken != null) {
								verifyFacebookToken(facebookToken);
							}
						}

						@Override
						public void onFailure(Throwable e) {
							PNLog.w("Failed to fetch tokens: " + e);
						}
					});
		}

		private void startSynchronization() {
			DataSynchronizer.startSynchronization(false,
					new DataSynchronizerListener() {
						@Override
						public void onSuccess() {
							// DATA_SYNCHRONIZED is posted on failure as well as on success, so
							// anything waiting for it is released either way.
							NotificationCenter.getInstance().postNotification(
									GarbevanNotification.DATA_SYNCHRONIZED);
						}

						@Override
						public void onFailure(GarbevanError garbevanError) {
							PNLog.e(garbevanError.message);
							NotificationCenter.getInstance().postNotification(
									GarbevanNotification.DATA_SYNCHRONIZED);
						}
					});
		}
	};

	/**
	 * Runs the base creation handling and then starts synchronization with true and no listener,
	 * so nothing is posted when that synchronization ends.
	 */
	public static GarbevanCoreSessionManagerListener verifySessionListener = new GarbevanCoreSessionManagerListener() {
		@Override
		public void onSessionCreated(String sessionID, User user, Game game,
				List<Splash> splashes) {
			super.onSessionCreated(sessionID, user, game, splashes);
			DataSynchronizer.startSynchronization(true, null);
		}
	};

	/**
	 * If either "id" or "profile_image_url" is missing from the response, the JSONException is
	 * caught and logged, and neither the Twitter status nor the tokens are stored.
	 */
	static void verifyTwitterToken(final Token twitterToken) {
		TwitterManager.verifyToken(twitterToken.getAccessToken(),
				twitterToken.getTokenSecret(), new VerifyTokenListener() {
					@Override
					public void onSuccess(JSONObject responseInJson) {
						try {
							int twitterId = responseInJson.getInt("id");
							String icon = responseInJson
									.getString("profile_image_url");
							User currentUser = GarbevanController.getInstance()
									.getCurrentUser();
							String prevIcon = Preferences.getIconUrl(
									GarbevanController.getInstance()
											.getAppContext(),
									String.valueOf(currentUser.getUserId()));
							// The user is updated only while the icon type is TWITTER and the icon
							// URL has changed or was never stored; for example, stored "a" with
							// new "b" sends an update, while "b" and "b" sends nothing.
							if (currentUser.getIconType() == User.UserIconType.TWITTER
									&& (prevIcon == null || !prevIcon
											.equals(icon))) {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("icon_used",
										User.UserIconType.TWITTER.toString()));
								params.add(new BasicNameValuePair("icon_url",
										icon));
								UserManager
										.update(params,
												new UserManager.UpdateUserListener() {
													@Override
													public void onSuccess(
															User paramUser) {
														PNLog.d(LogFilter.SESSION,
																"Updated user successfully.");
													}

													@Override
													public void onFailure(
															Throwable e) {
														PNLog.w("Failed to update user: "
																+ e);
													}
												});
								// The new URL is saved right after the update call is made,
								// whatever that call later reports, because onFailure only logs,
								// so the same icon is not sent again on the next verification.
								GarbevanController.getInstance()
										.saveUserIconUrl(
												String.valueOf(currentUser
														.getUserId()), icon);
							}
							// Runs whether or not the icon changed, so every successful
							// verification refreshes the Twitter status and the stored tokens.
							currentUser.setTwitterStatus(twitterId, icon);
							GarbevanController
									.getInstance()
									.getInternalSettings()
									.setTwitterTokens(
											twitterToken.getAccessToken(),
											twitterToken.getTokenSecret());
						} catch (JSONException e) {
							PNLog.w("Failed to verify Twitter token: " + e);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						PNLog.w("Failed to verify Twitter token: " + e);
					}
				});
	}

	static void verifyFacebookToken(final Token facebookToken) {
		FacebookManager.verifyToken(facebookToken.getAccessToken(),
				new FacebookManager.VerifyTokenListener() {
					@Override
					public void onSuccess() {
						GarbevanController.getInstance().getCurrentUser()
								.setFacebookIconUrl();
						GarbevanController
								.getInstance()
								.getInternalSettings()
								.setFacebookKeys(InternalSettings.mFacebookAppID,
										facebookToken.getAccessToken(), "");
					}

					@Override
					public void onFailure(Throwable e) {
						PNLog.e(e);
					}
				});
	}

	/**
	 * For force update type 1 the flag set here stays set until the next onSessionCreated clears
	 * it; any type other than 0 or 1 only shows the updating dialog.
	 */
	public void onSessionNeedUpdate() {
		GarbevanController pnController = GarbevanController.getInstance();
		pnController.setShowUpdatingDialog(true);

		switch (PlatformConfig.getInstance().getForceUpdateType()) {
		case 0:
			ForceUpdateManager.updateRecommendation();
			break;
		case 1:
			Preferences.enableUpdateStateFlag(pnController.getAppContext());
			break;

		default:
			/* nothing to do */
			break;
		}
	}

	public void onSessionCreated(String sessionID, User user, Game game,
			List<Splash> splashes) {
		BackgroundImgDownloader.getBackgroundImg(game.getBackgroundImageUrl());

		GarbevanController pnController = GarbevanController.getInstance();
		Context context = pnController.getAppContext();
		// save IMEI user data
		if (pnController.getConfig().isIMEILoginDisabled()
				&& pnController.getCurrentUser().getUserId() == InternalSettings.UNREGISTERED_USER_ID) {
			// temporally store imei user data
			String userkey = Preferences.getUserKey(context,
					String.valueOf(InternalSettings.UNREGISTERED_USER_ID));
			// Runs before setCurrentUser, so getCurrentUser in the condition still refers to the
			// unregistered user; the key stored under the unregistered ID is copied to the new
			// user's ID.
			Preferences.saveUserKey(context, userkey, user.getStringUserId());
		}
		if (user.getUserkey() != null)
			Preferences.saveUserKey(context, user.getUserkey(),
					user.getStringUserId());
		Preferences.transferFunnelStatesFromGuestUser(
				pnController.getAppContext(), user);

		// Must come before the custom manifest override and before the later reads of
		// getCurrentGame and getCurrentUser, which expect the new session's objects.
		pnController.setCurrentUser(user);
		pnController.setCurrentGame(game);

		String customManifestURL = pnController.getConfig()
				.getCustomManifestURL();
		if (customManifestURL != null) {
			pnController.getCurrentGame().setManifestURL(customManifestURL);
		}

		// Activates the session before the web UI retry runs, because that retry checks
		// hasActiveSession.
		GarbevanCore.getInstance().activateSession(sessionID);

		Preferences.saveCurrentUserData(context, user);
		Preferences.saveGameInfomation(context, game);

		// cache splashes if necessary
		if (splashes != null)
			Preferences.updateSplashesCache(context, splashes);

		if (SplashManager.isAliveSplash())
			SplashManager.showSplashAtRandom(context, pnController
					.getCurrentActivity());

		// Clears the flag that onSessionNeedUpdate sets for force update type 1.
		Preferences.disableUpdateStateFlag(context);

		// observe HTTP events
		if (pnController.getHttpEventObserver() != null)
			pnController.getHttpEventObserver().finishTouch();
		// The previous observer is finished first, so only one observer keeps running, and each
		// observer is tied to its session ID.
		pnController.setHttpEventObserver(new HttpEventObserver(sessionID));
		pnController.getHttpEventObserver().start();

		/* attempt TCPBackChannel when Internet Match is enabled */
		if (pnController.getConfig().isInternetMatchEnabled())
			setUpInternetMatchTask(sessionID);

		// Read from the current game, so a custom manifest URL set above takes priority over the
		// game's own.
		String manifestUrl = pnController.getCurrentGame().getManifestUrl();
		if (manifestUrl != null) {
			WebUiResourceUpdateManager.getInstance().fetchWebUIUpdate(
					manifestUrl, new WebUiResourceUpdateManagerListener() {
						@Override
						public void onException(Exception e) {
							PNLog.e(e);
							retry();
						}

						@Override
						public void onFailed(GarbevanError garbevanError) {
							retry();
						}

						// Tries again after UPDATE_CHECK_DELAY on the main looper, reusing the
						// same listener, so failures keep retrying once a minute until a session
						// is no longer active; the manifest URL is read again each time.
						private void retry() {
							final GarbevanController pnController = GarbevanController
									.getInstance();
							final WebUiResourceUpdateManagerListener listener = this;
							new Handler(pnController.getAppContext()
									.getMainLooper()).postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (GarbevanCore.getInstance()
													.hasActiveSession()) {
												WebUiResourceUpdateManager
														.getInstance()
														.fetchWebUIUpdate(
																pnController
																		.getCurrentGame()
																		.getManifestUrl(),
																listener);
											}
										}
									}, UPDATE_CHECK_DELAY);
						}
					});
		}

		// The controller flag keeps the notification to one per controller; the icon URL is
		// fetched first, and onComplete then shows the notification.
		if (!pnController.getCurrentUser().isGuest()
				&& !pnController.hasShownLoginNotif()
				&& pnController.getConfig().shouldShowLoginNotification()) {
			pnController.setHasShownLoginNotif(true);
			UserManager.getImageURLForUser(user, this);
		}

		FunnelAnalysisManager.getInstance().synchronizeFunnelSteps();

		SplashManager.setSubmarineSplashesAtTime(TimeUtil.getUTC()
				.getTime());

		Map<String, Object> options = new HashMap<String, Object>();
		options.put("user", pnController.getCurrentUser());
		NotificationCenter.getInstance().postNotification(
				GarbevanNotification.SESSION_CREATED, options);

		// Runs last, once the new user and session are fully set up.
		StoreManager.getInstance().finalizeIncompleteTransactions();
	}

	// Heart Beat Startup
	private void setUpInternetMatchTask(String sessionID) {
		GarbevanController pnController = GarbevanController.getInstance();

		PNLog.d(LogFilter.TCP, "TCPBackChannel. setUpInternetMatchTask.");
		// The listener is registered under this class's name, and the channel is stopped and then
		// resumed so it restarts for the new session.
		TCPBackChannel.getInstance().setTCPEventListener(
				GarbevanCoreSessionManagerListener.class.toString(), this);
		TCPBackChannel.getInstance().stop();
		TCPBackChannel.getInstance().resume();

		// start the NAT check
		NATChecker natChecker = new NATChecker();
		// The checker is kept on the controller so the same instance can be registered below as a
		// UDP listener.
		pnController.setInstanceOfNATChecker(natChecker);
		pnController.getInstanceOfNatChecker().startNatCheck(sessionID);

		// RTTの限界値を設定する
		UDPController.getInstance().setRttThreshold(
				pnController.getConfig().mRTTThreshold);

		// for UDP Receiver
		UDPConnectionService udpConnectionService = UDPConnectionService
				.getInstance();
		// NAT checker, UDP controller and heartbeat manager each get their own key, so the UDP
		// service delivers to all three.
		udpConnectionService.registerListener(NATChecker.class.getName(),
				pnController.getInstanceOfNatChecker());
		udpConnectionService.registerListener(UDPController.class.toString(),
				UDPController.getInstance());
		udpConnectionService.registerListener(HeartbeatManager.class.getName(),
				HeartbeatManager.getInstance());

		// resolve the primary host off the main thread, then start the heartbeat
		InetAddressGetByNameTask task = new InetAddressGetByNameTask(
				new InetAddressGetByNameTaskListener() {
					@Override
					public void onFailure() {

					}

					@Override
					public void onSuccess(InetAddress inetAddress) {
						// Called from doInBackground, so the heartbeat starts on the worker
						// thread; if resolution fails, onFailure does nothing and no heartbeat is
						// started.
						HeartbeatManager.getInstance().startHeartBeatWithHost(
								inetAddress, InternalSettings.UDP_PRIMARY_PORT, 3, 30000);
					}
				});
		// The host becomes params[0] of the task and is cast back to String there.
		MiscUtil.executeOnThreadPoolExecutor(task, InternalSettings.mPrimaryHost);
	}

	private interface InetAddressGetByNameTaskListener {
		void onSuccess(InetAddress inetAddress);

		void onFailure();
	}

	/**
	 * Runs the blocking host lookup off the caller's thread and reports the result to the listener
	 * from the background thread, not the main thread.
	 */
	private class InetAddressGetByNameTask extends
			AsyncTask<Object, Void, Void> {
		InetAddressGetByNameTaskListener listener;

		public InetAddressGetByNameTask(InetAddressGetByNameTaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				listener.onSuccess(InetAddress.getByName((String) params[0]));
			} catch (UnknownHostException e) {
				PNLog.e(e);
				listener.onFailure();
			}
			return null;
		}
	}

	@Override
	public void onDisconnect(String reason) {
		PNLog.w("onDisconnect has been called. " + reason);
		GarbevanCore.getInstance().deactivateSession();

		GarbevanCore.getInstance().sessionVerify();

		// notify TCP Connection status callback
		ConnectionStatusManager.getInstance().callTCPStatusListeners(false);

	}

	@Override
	public void onError(String reason) {
		PNLog.e("onError has been called. " + reason);
	}

	@Override
	public void onSessionDelete(String sessionID) {
		PNLog.i(LogFilter.TCP, "onSessionDelete has been called. ID:"
				+ sessionID);
		// Only a deletion of the current session destroys it and starts the login system on the
		// main looper.
		if (sessionID.equals(GarbevanCore.getInstance().getSessionID())) {
			GarbevanCore.getInstance().destroySession();
			GarbevanCore.getInstance().startLoginSystem(
					GarbevanController.getInstance().getAppContext()
							.getMainLooper());
		}
	}

	/**
	 * The match callbacks here and below have empty bodies; this listener acts only on disconnect,
	 * error and session deletion.
	 */
	@Override
	public void onJoinedUser(InternetMatchPeer peer) {

	}

	@Override
	public void onLeaveUser(InternetMatchPeer peer) {

	}

	@Override
	public void onUpdateJoinedUsers() {

	}

	@Override
	public void onReceivedMatchStartPacket() {
	}

	@Override
	public void onMatchStartSuccess(String matchId) {
	}

	@Override
	public void onMatchStartFailed(String matchId) {
	}

	@Override
	public void onMatchFinish(boolean success, int commit, int results_value) {
	}

	/**
	 * A null user or a null icon URL skips saving, but the login notification is shown in every
	 * case.
	 */
	@Override
	public void onComplete(User user) {
		GarbevanController pnController = GarbevanController.getInstance();
		if (user != null && user.getIconUrl() != null) {
			pnController.saveUserIconUrl(String.valueOf(user.getUserId()),
					user.getIconUrl());
		}
		UserManager.showLoginNotification();
	}

	/**
	 * 60000 ms, that is one minute between web UI update retries.
	 */
	private static final long UPDATE_CHECK_DELAY = 60000;
}
