/*
 * Runs a singleton session lifecycle for the game server. startLoginSystem binds a Handler to a
 * looper and posts a login runnable. That runnable either creates a session (by stored user key or
 * by IMEI) or verifies the existing one, then reposts itself with growing delays. Verification
 * polls the server from a background VerifyThread. Session state (ID, active flag, logged-in flag)
 * lives here, and the activate, destroy, deactivate and invalidate methods change it and notify
 * registered listeners or TCP status listeners. startLoginSystem must run before any path that
 * uses the handler.
 */
package com.garbevan;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.ForceUpdateManager;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.util.AndroidTerminalUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class GarbevanCore implements GarbevanServerObserver {

//==============--Definitions--=================================================
	private enum RetryDelayLevel {
		/**
		 * Delays in ms step 0, 15 s, 30 s, 60 s; MAXLEVEL reuses LEVEL3's 60 s so the backoff
		 * stays at one minute, and it can read LEVEL3 because enum constants are built in
		 * declaration order.
		 */
		LEVEL0(0), LEVEL1(15*1000), LEVEL2(30*1000), LEVEL3(60*1000), MAXLEVEL(LEVEL3.getTimeMillis());
		
		private long timeMillis;	
		
		private RetryDelayLevel(long timeMillis) {
			this.timeMillis = timeMillis;
		}
		
		long getTimeMillis() {
			return this.timeMillis;
		}
		
		/**
		 * Advances one step along LEVEL0, LEVEL1, LEVEL2, LEVEL3, MAXLEVEL; MAXLEVEL maps to
		 * itself, so repeated calls cap at 60 s.
		 */
		RetryDelayLevel getNextDelayLevel() {
			RetryDelayLevel level;
			switch(this) {
			case LEVEL0:
				level = RetryDelayLevel.LEVEL1;
				break;
			case LEVEL1:
				level = RetryDelayLevel.LEVEL2;
				break;
			case LEVEL2:
				level = RetryDelayLevel.LEVEL3;
				break;
			case LEVEL3:
				level = RetryDelayLevel.MAXLEVEL;
				break;
			case MAXLEVEL:
				level = RetryDelayLevel.MAXLEVEL;
				break;
			default:
				level = RetryDelayLevel.LEVEL0;
				break;
			}
			return level;
		}
		
	}; 

	// Static
	private static GarbevanCore instance = new GarbevanCore();
	
	/**
	 * Set to null by stopVerifyThread, which is how a running VerifyThread learns it must end.
	 */
	private VerifyThread verifyThread;
	
	private final static long LOGIN_RETRY_DELAY_SHORT = 5*1000;
	/**
	 * Wall-clock time of login()'s last create or verify attempt; 0 means none since startup or
	 * the last finalizeLoginSystem, and then the backoff check is skipped.
	 */
	private long previousLoginTryMilis = 0;
	private boolean isSessionManagementEnabled = false;
	/**
	 * Shared backoff levels; the login level resets in finalizeLoginSystem, the verify level in
	 * stopVerifyThread.
	 */
	private static RetryDelayLevel loginRetryDelayLevel = RetryDelayLevel.LEVEL0; //re-login delay
	private static RetryDelayLevel verifyRetryDelayLevel = RetryDelayLevel.LEVEL0; //re-verify delay
	
	
	/**
	 * Used for sessions made by requestCreateSession and gets the server's session data, including
	 * splashes.
	 */
	private GarbevanCoreSessionManagerListener createSessionListener = GarbevanCoreSessionManagerListener.createSessionListener;
	/**
	 * Used when verification succeeds for an inactive session and gets the controller's current
	 * user and game, with null splashes.
	 */
	private GarbevanCoreSessionManagerListener verifySessionListener = GarbevanCoreSessionManagerListener.verifySessionListener;
	
	
	// private
	private long mStartActiveTime;
	private boolean mIsLoggedIn; // represents user is logged in to garbevan
									// server.
	private boolean hasActiveSession; 
	private String sessionID;
	
	/**
	 * Loop flag for VerifyThread, cleared by stopVerifyThread.
	 */
	private boolean isVerifyThreadValid = false;
	
	/**
	 * Created by startLoginSystem; login reposts and post-verify session setup all run on its
	 * looper.
	 */
	private Handler mGarbevanContextHandler;
	
	private Runnable mLoginRunnable;
	/**
	 * Keyed by identifier, so registering an identifier again replaces the earlier listener;
	 * notification order follows HashMap iteration and is not fixed.
	 */
	private HashMap<String, GarbevanCoreListener> garbevanCoreListener = new HashMap<String, GarbevanCoreListener>();
	
	//constructs/destructs
	public static GarbevanCore getInstance() {
		return instance;
	}

	/**
	 * Runs once, when the eager instance is built at class load, and subscribes to both API
	 * clients so their events reach onEventOccurred.
	 */
	private GarbevanCore() {
		GarbevanAPIClient.getDefaultClient().setServerObserver(this);
		GarbevanAPIClient.getSequentialClient().setServerObserver(this);
		mLoginRunnable = new Runnable() {
			
			@Override
			public void run() {
				// The flag is read at run time, so a queued post that runs after disabling does
				// nothing and does not repost.
				if (isSessionManagementEnabled) {
					login();
				}
			}
		};
		mStartActiveTime = System.currentTimeMillis();
	}

	// getter&setters
	
	public boolean getIsLoggedIn() {
		return mIsLoggedIn;
	}
	
	public String getSessionID() {
		return sessionID;
	}

	public boolean hasActiveSession() {
		return hasActiveSession;
	}

	public long getStartActiveTime() {
		return mStartActiveTime;
	}

	/**
	 * Returns the map itself, so callers' changes alter who gets notified.
	 */
	public HashMap<String, GarbevanCoreListener> getGarbevanCoreListener() {
		return garbevanCoreListener;
	}

	/**
	 * The Boolean is unboxed, so a null argument throws NullPointerException.
	 */
	public void setIsLoggedIn(Boolean isLoggedIn) {
		this.mIsLoggedIn = isLoggedIn;
	}
	
	public void setHasActiveSession(boolean hasActiveSession) {
		this.hasActiveSession = hasActiveSession;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void registerGarbevanCoreListener(String identifier, GarbevanCoreListener listener) {
		garbevanCoreListener.put(identifier, listener);
	}

// Login mechanism section.

	public synchronized void startLoginSystem(Looper looper) {
		PNLog.d(LogFilter.SESSION, "startLoginMechanism was called.");
		mGarbevanContextHandler = new Handler(looper);
		isSessionManagementEnabled = true;
		// The first login attempt runs when the looper handles this post, not inline.
		mGarbevanContextHandler.post(mLoginRunnable);
	}
	
    /**
     * Going through finalizeLoginSystem resets the backoff, so the new attempt runs at once at
     * LEVEL0.
     */
    private synchronized void restartLoginSystem() {
    	PNLog.d(LogFilter.SESSION, "restartLoginMechanism was called.");
    	finalizeLoginSystem();
    	isSessionManagementEnabled = true;
    	mGarbevanContextHandler.post(mLoginRunnable);
    }
    
    public synchronized void enableSessionManagement() {
    	// Posts nothing; if the runnable already ran while disabled, login does not resume until
    	// startLoginSystem or a restart posts it again.
    	this.isSessionManagementEnabled  = true;
    }
    
    public synchronized void disableSessionManagement() {
    	this.isSessionManagementEnabled  = false;
    }

	public synchronized void finalizeLoginSystem() {
		PNLog.d(LogFilter.SESSION, "finalizeLoginMechanism was called.");
		stopVerifyThread();
		previousLoginTryMilis = 0;
		loginRetryDelayLevel = RetryDelayLevel.LEVEL0;

		// Drops any queued login retry; the handler must exist, so startLoginSystem has to have
		// run.
		mGarbevanContextHandler.removeCallbacks(mLoginRunnable);
		
		isSessionManagementEnabled = false;
	}
	
	private void onSessionCreated(Session session) {
		createSessionListener.onSessionCreated(session.getSessionID(), new User(session), session.getGame(), session.getSplashes());
	}
	
	private void onFailedToCreateSession(Throwable throwable) {
		// Only a server exception with subcode "version" is reported, as a needed update; other
		// failures go unreported here, and login's reposted runnable tries again.
		if (throwable instanceof GarbevanServerException) {
			String subcode = ((GarbevanServerException) throwable).getSubCode();
			if(subcode != null) {
				if (subcode.equals("version")) {
					createSessionListener.onSessionNeedUpdate();
				}
			}
		}
	}
	
	public void requestCreateSession() {
		GarbevanController pnController = GarbevanController.getInstance();
		// The route depends on whether a user key is stored for the current user id; both routes
		// share the same success and failure handlers.
		String userkey = Preferences.getUserKey(pnController.getAppContext(), pnController.getCurrentUser().getStringUserId());
		if (userkey == null) {
			
			/*
			 * If no Userkey is available, create session by IMEI.
			 */
			SessionManager.createByIMEI(pnController.getConfig(),
					AndroidTerminalUtil.getImei(GarbevanController.getInstance().getAppContext()),
					new SessionManager.SessionCreationListener() {

						@Override
						public void onSuccess(Session session) {
							onSessionCreated(session);
						}

						@Override
						public void onFailure(Throwable throwable) {
							onFailedToCreateSession(throwable);
						}
					});
		} else {
			
			/*
			 * If a Userkey is available, create session by Userkey.
			 */
			SessionManager.createByUserkey(pnController.getConfig(),
					userkey, 
					new SessionManager.SessionCreationListener() {
						@Override
						public void onSuccess(Session session) {
							onSessionCreated(session);
						}
						@Override
						public void onFailure(Throwable throwable) {
							onFailedToCreateSession(throwable);
						}
			});
		}
	}
	
	/**
	 * Only the login runnable calls this, and it ignores the result. The runnable is reposted
	 * while waiting for the privacy agreement (every 5 s), while waiting out the backoff, and
	 * after each attempt. A missing game key, an active session or a showing update dialog posts
	 * nothing.
	 */
	private boolean login() {
		boolean isNeedToLogin = false;
		final GarbevanController garbevan = GarbevanController.getInstance();
		final boolean isSessionActive = hasActiveSession();
		PNLog.d(LogFilter.SESSION, "Start login runnable. Has active session ? " + isSessionActive);
		
		/*
		 * Check if the game key is null.
		 */
		if (garbevan.getConfig().getGameKey() == null) {
			PNLog.e("gameKey is null.");
		} else {
			
			/*
			 * Check if there is an active session.
			 */
			if (this.hasActiveSession()) {
				isNeedToLogin = true;
			} else {
				/* 
				 * Check if the user agrees garbevan's privacy policy.
				 */
				if(garbevan.getConfig().isIMEILoginDisabled() == false &&
						PlatformConfig.getInstance().isUsePrivacyPolicy() &&
						Preferences.getStateOfAgreement(
								garbevan.getAppContext(), InternalSettings.mAgreementVersion) == false) {
					mGarbevanContextHandler.postDelayed(mLoginRunnable, LOGIN_RETRY_DELAY_SHORT);
				} else {
					/*
					 * Check re-login delay time.
					 */
					if (previousLoginTryMilis != 0) {
						// Example: after the first attempt the level is LEVEL1 and the next run is
						// due 15 s later; a run arriving after only 4 s sees 4000 < 15000 and
						// waits another full 15 s without trying.
						if (System.currentTimeMillis() - previousLoginTryMilis < loginRetryDelayLevel.getTimeMillis()) {
				    		mGarbevanContextHandler.postDelayed(mLoginRunnable, loginRetryDelayLevel.getTimeMillis());
							return false;
						}
					}
					/*
					 * Skip login while the update dialog is shown.
					 */
					if (!garbevan.isShowingUpdateDialog()) {
						if (!garbevan.isConnectedToNetwork()) {
							// Only checked when offline: type 0 recommends an update, type 1 sets
							// the updating-dialog flag, and other values do nothing.
							if (ForceUpdateManager.checkUpdateState()) {
								switch (PlatformConfig.getInstance().getForceUpdateType()){
								case 0:
									ForceUpdateManager.updateRecommendation();
									break;
								case 1:
									garbevan.setShowUpdatingDialog(true);
									break;
								}
							}
						}
						String sessionID = GarbevanController.getSessionID();
						// A stored ID is verified; a null or empty one triggers creation.
						if (sessionID != null && !sessionID.equals("")) {
							sessionVerify();
						} else {
							requestCreateSession();
						}
						// The level advances before scheduling, so the first attempt is immediate
						// and later ones follow after 15 s, 30 s, then every 60 s.
						loginRetryDelayLevel = loginRetryDelayLevel.getNextDelayLevel();
						previousLoginTryMilis = System.currentTimeMillis();
						isNeedToLogin = true;
						/*
						 * Retry login.
						 */
						mGarbevanContextHandler.postDelayed(mLoginRunnable, loginRetryDelayLevel.getTimeMillis());
					}
				}
			}
		}
		return isNeedToLogin;
	}

	public synchronized void sessionVerify() {
		PNLog.d(LogFilter.SESSION, "sessionVerify was called.");
		// Three cases: with a foreground activity and an ID it starts polling; without an activity
		// it only logs; with an activity but no ID it marks the session inactive and, if logged
		// in, clears it and restarts login.
		if (GarbevanController.getInstance().getCurrentActivity() != null && 
				GarbevanController.getSessionID() != null) {
			startVerifyThread();
		} else if (GarbevanController.getInstance().getCurrentActivity() == null) {
			/*
			 * Don't verify the session while running in the background.
			 */
			PNLog.w("running background. so doesn't call sessionVerify.");
		} else if (GarbevanController.getSessionID() == null) {
			deactivateSession();
	    	if (GarbevanController.getInstance() != null && getIsLoggedIn()) {
	    		invalidateSession();
	    		restartLoginSystem();
	    	}
		}
	}
	
	/**
	 * Initial state of session.
	 */
	public void initializeSession() {
		// Resets to logged out without notifying any listeners.
		this.setSessionID(null);
		this.setHasActiveSession(false);
		this.setIsLoggedIn(false);
	}

	/**
	 * Activates the given session and notifies the listeners.
	 * @param sessionID
	 */
	public void activateSession(String sessionID) {
		// Listeners are told before the new ID is stored, so getSessionID() still holds the old
		// value. Null (first time, or after destroy or invalidate) gives onSessionCreated;
		// otherwise onSessionActivated.
		for(GarbevanCoreListener listener : getGarbevanCoreListener().values()) {
			/*
			 * In the case SessionID is null, call SessionCreated. if not, SessionActivated.
			 */
			if(this.getSessionID() == null) {
				listener.onSessionCreated();
			} else {
				listener.onSessionActivated();
			}
		}
		this.setSessionID(sessionID);
		this.setHasActiveSession(true);
		this.setIsLoggedIn(true);
	}
	
    public void destroySession() {
    	// With no ID this does nothing, so onSessionDestroyed fires at most once per session; the
    	// logged-in flag is left unchanged.
    	if(this.getSessionID() != null) {
	    	this.setHasActiveSession(false);
	    	this.setSessionID(null);
	    	for(GarbevanCoreListener listener : getGarbevanCoreListener().values()) {
	    		listener.onSessionDestroyed();
	    	}
    	}
    }
    
    private synchronized void requestVerifySession() {
		SessionManager.verify(GarbevanController.getSessionID(), new SessionManager.VerifySessionListener() {
			@Override
			public void onSuccess() {

		        PNLog.d(LogFilter.SESSION, "Verified the current session successfully.");
				// Clearing the thread reference ends the polling loop at its next check.
				stopVerifyThread();
	        	if (!hasActiveSession()) {
	        		// The answer arrives on the request's worker thread, which has no looper; the
	        		// session setup makes handlers and shows splashes, so it runs on the login looper.
	        		mGarbevanContextHandler.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				verifySessionListener.onSessionCreated(
	        						GarbevanController.getSessionID(),
	        						GarbevanController.getInstance().getCurrentUser(),
	        						GarbevanController.getInstance().getCurrentGame(),
	        						null);
	        			}
	        		});
	        	}
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				// Any failure marks the session inactive; only code invalid_session while logged
				// in clears the ID and restarts login from LEVEL0.
				deactivateSession();
				if (throwable instanceof GarbevanServerException) {
					String errorCode = ((GarbevanServerException) throwable).getCode();
					if (errorCode != null) {
						if (errorCode.equals("invalid_session")) {
					    	if (GarbevanController.getInstance() != null && getIsLoggedIn()) {
					    		invalidateSession();
					    		restartLoginSystem();
					    	}
						}
					}
				}
			}
		});
	}
	
	public void deactivateSession() {
		PNLog.d(LogFilter.SESSION, "deactivateSession was called. has active session ? " + hasActiveSession());
		// Notifies only on a change from active to inactive, so repeated calls send one TCP status
		// update, carrying false.
		if (hasActiveSession()) {
	        this.setHasActiveSession(false);
	        ConnectionStatusManager.getInstance().callTCPStatusListeners(hasActiveSession());
		}
	}
    
    public void invalidateSession() {
    	// Clearing the ID first makes the next activateSession report a created session.
    	this.setSessionID(null);
        deactivateSession();
    }

    private synchronized void startVerifyThread() {
    	PNLog.d(LogFilter.SESSION, "startVerifyThread was called.");
		// Reuses the current thread object; if it is alive only the flag is set, so no second
		// poller starts.
		if (verifyThread == null) {
			verifyThread = new VerifyThread();
		}
		isVerifyThreadValid = true;
		if (!verifyThread.isAlive()) {
			try {
				verifyThread.start();
			} catch (IllegalThreadStateException e) {
				PNLog.e(e.getMessage());
			}
		}
	}
	
    private synchronized void stopVerifyThread() {
    	PNLog.d(LogFilter.SESSION, "stopVerifyThread was called.");
    	// The running thread is not interrupted; it may finish its current sleep, up to 60 s,
    	// before it sees the cleared reference and exits.
    	verifyRetryDelayLevel = RetryDelayLevel.LEVEL0;
		isVerifyThreadValid = false;
		verifyThread = null;
	}
    
    private class VerifyThread extends Thread {
    	

    	@Override
    	public void run() {
    		// Verification fires immediately, then sleeps 15s, 30s, 60s, 60s. Only invalid_session
    		// failures restart login; other failures keep the loop going. A thread that has been
    		// stopped and replaced ends at its next turn, even though the flag is set again.
    		while(isVerifyThreadValid && verifyThread == this) {
    			// When session management is off, the thread stops itself instead of polling.
    			if (isSessionManagementEnabled) {
	    			requestVerifySession();
	    			// This level is shared and only reset by stopVerifyThread, so a new thread
	    			// after a stop starts again at no delay.
	    			verifyRetryDelayLevel = verifyRetryDelayLevel.getNextDelayLevel();
	    			try {
						Thread.sleep(verifyRetryDelayLevel.getTimeMillis());
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends polling.
						stopVerifyThread();
					}
    			} else {
    				PNLog.w("Stop verify thread.");
    				stopVerifyThread();
    			}
    		}
    	}
    }
    
    @Override
    public void onEventOccurred(GarbevanServerObserver.Event e) {
    	switch(e) {
    	case HTTP_REQUEST:
            HttpEventObserver httpEventObserver = 
            		GarbevanController.getInstance().getHttpEventObserver();
    	    // Every HTTP request refreshes the event timestamp when an observer exists.
    	    if (httpEventObserver != null) {
    	        // Update TCP event time stamp.
    	        httpEventObserver.updateTimestamp();
    	    }
    	    break;
    	case INVALID_SESSION:
    		/*
    		 * Mark the current session as inactive.
    		 */
        	if (getSessionID() != null && 
        			getSessionID().equals(sessionID)) {
        		// getSessionID() reads this same field, so this runs whenever an ID is set; only
        		// the active flag is cleared, the ID stays, and TCP status listeners are not
        		// notified, unlike deactivateSession.
        		setHasActiveSession(false);
        	}
    		break;
    	}
    }
    
}
