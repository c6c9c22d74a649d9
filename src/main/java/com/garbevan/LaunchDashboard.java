/*
 * Opens screens of the in-app dashboard from any Activity, first checking whether a registration
 * or privacy-agreement step must come first. Each public entry point builds a screen URL and hands
 * it to launchDashboard. That method picks one of three paths: the registration screen with the
 * requested URL attached, the privacy-policy screen plus a background poller, or the requested
 * screen itself. Every path ends in an Intent to the configured dashboard activity, with the URL
 * in an extra, started for result. The poller re-runs on the main looper every two seconds until
 * the agreement is stored and a session exists, then opens the home screen.
 */
package com.garbevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.networklmpl.http.ScreenURLs;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.DashboardActivity;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LaunchDashboard {
    
    /**
     * Show the home screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     */
    public static void home(Activity activity) {
        // Unlike the other screens, the home URL comes from InternalSettings and depends on the
        // application context.
        launchDashboard(activity, InternalSettings.getHomeScreenURL(GarbevanController.getInstance().getAppContext()));
    }
    
    /**
     * Show the achievement screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     */
    public static void achievement(Activity activity) {
        launchDashboard(activity, ScreenURLs.getAchievementsScreenURL());
    }
    
    /**
     * Show the leaderboard screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     */
    public static void leaderboard(Activity activity) {
        launchDashboard(activity, ScreenURLs.getLeaderboardsScreenURL());
    }
    
    /**
     * Show the store screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     */
    public static void store(Activity activity) {
        launchDashboard(activity, ScreenURLs.getStoreScreenURL());
    }
    
    /**
     * Show the merchandise detail screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     * @param productId Product identifier of the merchandise to show.
     */
    public static void merchandiseDetail(Activity activity, String productId) {
    	// Linear search of the master merchandise list, and the first entry with an equal product
    	// id wins. productId must be non-null because equals is called on it. For id "p1" named
    	// "Gem", the URL is the detail URL followed by "?nav_bar_title=Gem&merchandise_id=p1".
    	for (Merchandise merchandise : MasterManager.getInstance().getMerchandises()) {
    		if (productId.equals(merchandise.getProductIdentifier()) == true) {
    	          String processedUrl = ScreenURLs.getMerchandiseDetailScreenURL() +
    	          		  				"?nav_bar_title=" + merchandise.getName() +
    	          		  				"&merchandise_id=" + productId;
    	          launchDashboard(activity, processedUrl);
    	          return;
    		}
    	}
    	// Reached only when no merchandise matched, so nothing is opened and the caller gets no
    	// signal beyond this log line.
    	PNLog.w("Cannot find the target product. (" + productId + ")");
    }
    
    /**
     * Show the setting screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     */
    public static void setting(Activity activity) {
        launchDashboard(activity, ScreenURLs.getSettingsScreenURL());
    }
    
    /**
     * Show the network match screen of GARBEVAN dashboard.
     * @param activity Activity that is current.
     */
    public static void networkMatch(Activity activity) {
        launchDashboard(activity, ScreenURLs.getNetworkMatchScreenURL());
    }

    /**
     * Returns true only when the in-lobby screen was launched. It returns false for a missing
     * controller, a negative id, a disabled match type, an unknown lobby, or an incompatible game
     * version.
     */
    public static boolean lobbyOfMatch(Activity activity, int lobbyId, Garbevan.MatchType type) {
        boolean status = false;
        GarbevanController pnController = GarbevanController.getInstance();
        if((pnController == null) || (lobbyId < 0)) {
        	return false;
        }
        // Network matches need internet matching enabled, and Local matches need nearby matching
        // enabled. Any other type falls through to false.
        if ((Garbevan.MatchType.Network == type && pnController.getConfig().isInternetMatchEnabled()) ||
        		Garbevan.MatchType.Local == type && pnController.getConfig().isNearbyMatchEnabled()) {
            Lobby lobby = MasterManager.getInstance().getLobbyById(lobbyId);
            if(lobby != null) {
            	// When the game version is outside the lobby's range, the user sees a blocking
            	// dialog and the method still returns false.
            	if(lobby.isAvailableVersion(pnController.getConfig().mGameVersion)) {
            		// For lobby 3 named "Arena", the URL ends in
            		// "?nav_bar_title=Arena&lobby_id=3&type=" plus the type's string.
            		String url = String.format("%s?nav_bar_title=%s&lobby_id=%d&type=%s",
            		    		ScreenURLs.getInLobbyScreenURL(),
            		    		lobby.getName(),
            		            lobby.getId(), 
            		            type.getType());
            		launchDashboard(activity, url);
            		status = true;
            	}
            	else {
            		showNotAvailableLobbyDialog(activity, lobby.getName());
            	}
            }
        }
        return status;
    }
    
    /**
     * Public variant that opens registration directly, bypassing launchDashboard's checks and
     * carrying no pending URL.
     */
    public static void startInitialProcedureWithUserKey(Activity activity) {
        Intent intent = createIntent(activity, ScreenURLs.getRegistrationScreenURL());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startDashboardActivity(activity, intent);
    }
    
    /**
     * Public variant that shows the privacy policy directly but does not start the agreement
     * poller.
     */
    public static void startInitialProcedureWithIMEI(Activity activity) {
        Intent intent = createIntent(activity, ScreenURLs.getPrivacyPolicyScreenURL());
        intent.putExtra(DashboardActivity.INTENT_EXTRA_HIDE_HEADER, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startDashboardActivity(activity, intent);
    }
    
    /**
     * The user-key check runs first, so when both procedures would apply, registration wins. In
     * the agreement branch the requested URL is dropped, and the poller later opens only the home
     * screen.
     */
    private static void launchDashboard(Activity activity, String url) {
        if (needsInitialProcedureWithUserKey()) {
            startInitialProcedureWithUserKey(activity, url);
        } else if (needsInitialProcedureWithIMEI(activity)) {
            // The poller is posted to the main looper, so its first run happens after this method
            // has already started the privacy-policy screen.
            startWaitForAgreementRunnable(activity);
            startInitialProcedureWithIMEI(activity);
        } else {
            startDashboardActivity(activity, createIntent(activity, url));
        }
    }
    
    /**
     * All four conditions must hold: IMEI login is disabled, the device is online, a guest user
     * has been created, and the current user is still that guest.
     */
    private static boolean needsInitialProcedureWithUserKey() {
        GarbevanController pnController = GarbevanController.getInstance();
        return (pnController.getConfig().isIMEILoginDisabled() && 
               pnController.isConnectedToNetwork() && 
               pnController.hasCreatedGuestUser() &&
               pnController.isGuest());
    }
    
    /**
     * Applies only when IMEI login is enabled and no agreement for the current agreement version
     * is stored.
     */
    private static boolean needsInitialProcedureWithIMEI(Activity activity) {
        return (!GarbevanController.getInstance().getConfig().isIMEILoginDisabled() && 
               !Preferences.getStateOfAgreement(activity, InternalSettings.mAgreementVersion));
    }
    
    private static void startInitialProcedureWithUserKey(Activity activity, String suspendedURL) {
        if (suspendedURL == null) {
            new IllegalArgumentException();
        }
        String registrationURL = ScreenURLs.getRegistrationScreenURL();
        try {
            // The whole target URL is form-encoded so it survives as a single query value. For
            // example, "a b?c=d" becomes "a+b%3Fc%3Dd".
            String encodedURL = URLEncoder.encode(suspendedURL, "UTF-8");
            registrationURL = ScreenURLs.getRegistrationScreenURL() +
            						 "?dashboard_pended_url=" + encodedURL;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Intent intent = createIntent(activity, registrationURL);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startDashboardActivity(activity, intent);
    }
    
    private final static void startDashboardActivity(Activity activity, Intent intent) {
        if ((activity == null) || (intent == null) || (GarbevanController.getInstance() == null)) {
            new IllegalArgumentException();
        }
        // The shared request code lets the caller's onActivityResult recognise results coming back
        // from the dashboard.
        activity.startActivityForResult(intent, DashboardActivity.LAUNCHDASHBOARD_REQUEST_CODE);
    }
    
    private final static Intent createIntent(Activity activity, String url) {
        // The dashboard reads its start page from the "com.garbevan.Garbevan.url" extra.
        Intent intent = new Intent(activity, InternalSettings.dashboardActivity);
        intent.putExtra(DashboardActivity.INTENT_EXTRA_OPEN_URI, url);
        return intent;
    }

    private static void showNotAvailableLobbyDialog(Activity activity, String lobbyName) {
        String title = activity.getResources().getString(R.string.PN_MATCHUP_not_available_lobby_title);
        String message = String.format(activity.getResources().getString(R.string.PN_MATCHUP_not_available_lobby_message), lobbyName);
        GarbevanAlertDialog dialog = new GarbevanAlertDialog(activity, null, null, title, message, GarbevanAlertDialog.GarbevanAlertType.OK);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Self-rescheduling poller that posts itself again on the activity's main looper every
     * CHECK_AGREE_INTERVAL_TIME_MILLIS until it reaches a final state. mProgressDialog persists
     * across runs because the same instance is reposted each time.
     */
    private static class WaitForAgreementRunnable implements Runnable {
        private final static long CHECK_AGREE_INTERVAL_TIME_MILLIS = 2 * 1000L;
        private ProgressDialog mProgressDialog = null;
        private Activity activity = null;
        public WaitForAgreementRunnable(Activity activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            GarbevanController pnController = GarbevanController.getInstance();
            Context context = pnController.getAppContext();
            // Reads the agreement through the application context, so the check still works after
            // the activity that started the poller has finished.
            if(Preferences.getStateOfAgreement(context, InternalSettings.mAgreementVersion) == false) {
                new Handler(activity.getMainLooper()).postDelayed(this, CHECK_AGREE_INTERVAL_TIME_MILLIS);
                return;
            }
            // When offline, it goes home without waiting for a session. Because the agreement is
            // now stored, launchDashboard no longer takes the agreement branch.
            if(!pnController.isConnectedToNetwork()) {
                LaunchDashboard.home(activity);
                return;
            }
            // Shows the spinner only if none is visible and the activity is not finishing, so
            // repeated runs do not stack dialogs.
            if(((mProgressDialog == null) || (mProgressDialog.isShowing() == false)) &&
               (activity.isFinishing() == false)) {
                mProgressDialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
            }
            if(GarbevanCore.getInstance().hasActiveSession()) {
                // A guest session stops polling without opening any screen. Only the spinner is
                // dismissed.
                if(pnController.getCurrentUser().isGuest() == false) {
                    LaunchDashboard.home(activity);
                }
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            } else {
                // No active session yet, so it checks again two seconds later while the spinner
                // stays up.
                new Handler(activity.getMainLooper()).postDelayed(this, CHECK_AGREE_INTERVAL_TIME_MILLIS);
            }
        }
    }
    
    private static void startWaitForAgreementRunnable(Activity activity) {
        Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
        handler.post(new WaitForAgreementRunnable(activity));
    }
}
