/*
 * Starts the controller once and then begins login, choosing the userkey path or the IMEI path
 * from Config. On the userkey path it tries Preferences first, then the latest stored key (found
 * asynchronously), and only then asks the server to generate a key, retrying on failure. Every
 * successful branch ends in startLoginRunnable, which starts the core login system on the
 * application's main looper.
 */
package com.garbevan;

import android.app.Activity;
import android.os.Handler;

import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.UserKeyUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

/**
 * Responsibles for the startup of account services.
 * 
 *
 */
public class GarbevanInitializer {
	
	private static final long GENERATE_USERKEY_DELAY_TIME_MILLIS 	= 8000; // 8 sec
	
	/**
	 * A single shared instance; its handler must be set before it runs, because onFailure
	 * reschedules the same runnable through it.
	 */
	private static GenerateUserKeyRunnable generateUserKeyRunnable;
	
	static {
		generateUserKeyRunnable = new GenerateUserKeyRunnable();
	}
	
	/**
	 * Starts Garbevan Controller and the login sequence,
	 * using the userkey if IMEI login is disabled by Config and IMEI otherwise.
	 */
	public static void startGarbevan(final Activity activity, Config config) {
		
		GarbevanController pnController = GarbevanController.getInstance();
		
		// An existing controller means startup already ran, so later calls return without touching
		// config or login.
		if( pnController != null ) 
			return;
		
		// -1 marks no custom theme, so the default is looked up by name as a raw resource;
		// Android's getIdentifier gives 0 when no such resource exists.
		if (config.getCustomUIResourceID() == -1) {
			config.setCustomUIResourceID(activity.getResources().getIdentifier("pn_default_ui_theme_garbevan", 
					"raw", activity.getPackageName()));
		} 
		
		GarbevanController.start(activity.getApplicationContext(), config);
		
		pnController = GarbevanController.getInstance();
		
		if (pnController.getConfig().isIMEILoginDisabled()) {
			PNLog.i(LogFilter.ACTIVITY, "IMEI login is disabled.");
			loginWithUserkey(activity);
		} else {
			PNLog.i(LogFilter.ACTIVITY, "IMEI login is enabled.");
			loginWithIMEI(activity);
		}
		
	}

	private static void loginWithUserkey(final Activity activity) {
		final GarbevanController pnController = GarbevanController.getInstance();
		
		// Userkeys are stored per user id, so the just-started controller must already have a
		// current user.
		String userkey = Preferences.getUserKey(activity, pnController.getCurrentUser().getStringUserId()); // Get Userkey from Preferences.
		if (userkey == null) {
			PNLog.i(LogFilter.ACTIVITY, "There is no userkey.");
			// Look for the latest stored userkey.
			UserKeyUtil.findLatestUserKey(activity, new UserKeyUtil.FindLatestUserKeyListener() {
				@Override
				public void onComplete(String userkey) {
					if (userkey == null) {
						// Start to generate userkey.
						startToGenerateUserkey(activity);
					} else {
						// Latest userkey.
						Preferences.saveUserKey(pnController.getAppContext(), userkey, pnController.getCurrentUser().getStringUserId());
						
						// Process login sequence.
						startLoginRunnable();
					}
				}
			});
		} else { // There is a userkey in Preferences.
			startLoginRunnable();
		}
	}
	
	/**
	 * The handler is set before the first post so a failed attempt can post the same runnable
	 * again on the main thread.
	 */
	private static void startToGenerateUserkey(final Activity activity) {
		generateUserKeyRunnable.setHandler(new Handler(activity.getMainLooper()));
		new Handler(activity.getMainLooper()).post(generateUserKeyRunnable);
	}

	private static void loginWithIMEI(final Activity activity) {
		startLoginRunnable();
		// Login is started first. The initial procedure view is shown only when no agreement is
		// stored for InternalSettings.mAgreementVersion and Config allows the privacy policy view
		// at launch.
		if(!Preferences.getPushStateOfAgreement(GarbevanController.getInstance().getAppContext(), InternalSettings.mAgreementVersion)
				&& GarbevanController.getInstance().getConfig().canDisplayPrivacyPolicyViewAtLaunch())
			LaunchDashboard.startInitialProcedureWithIMEI(activity); // After starting login runnable, display initial process view.
	}

	static void startLoginRunnable() {
		final GarbevanCore core = GarbevanCore.getInstance();
		core.startLoginSystem(GarbevanController.getInstance().getAppContext().getMainLooper());
	}

	/**
	 * Generates userkey periodically until success.
	 *
	 */
	static class GenerateUserKeyRunnable implements Runnable {

		Handler mainHandler;

		private GenerateUserKeyRunnable() {}

		public void setHandler(Handler handler) {
			this.mainHandler = handler;
		}

		@Override
		public void run() {
			final GarbevanController pnController = GarbevanController.getInstance();
			SessionManager.generateUserKey(
					pnController.getConfig(), 
					MiscUtil.getUnixTime(), 
					new SessionManager.GenerateUserkeyListener() {
					@Override
					public void onSuccess(String encryptedUserkey) {
						// The server's key arrives encrypted and is decrypted with the game secret
						// before being saved under the current user id.
						String userkey = Aes256.decryptString(pnController.getConfig().getGameSecret(), encryptedUserkey); // Get Userkey from Garbevan Server.
						Preferences.saveUserKey(pnController.getAppContext(), userkey, pnController.getCurrentUser().getStringUserId());
						startLoginRunnable();
					}
					

					@Override
					public void onFailure(Throwable error) {
						PNLog.w("Failed to generate userkey: " + error);	
						
						// Try again.
						mainHandler.postDelayed(GenerateUserKeyRunnable.this, GENERATE_USERKEY_DELAY_TIME_MILLIS);
						
					}
					
				});
		}
		
	}

}
