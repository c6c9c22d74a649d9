/*
 * Static hooks that a game Activity calls from its lifecycle methods to keep GarbevanController
 * and the notification bar in step with the Activity in front. onResume records a new current
 * Activity and resumes network monitoring. onStop clears the current Activity and schedules
 * monitoring to pause later. The create, start, destroy and restart hooks do nothing.
 */
package com.garbevan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.garbevan.api.manager.NotificationManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Command class that supports data transmission based on the life cycle of the game Activity
 *
 */
public class GarbevanGameActivityObserver {
	
    private static final int WAIT_TIME_MILLIS = 5000;
    
    /**
     * Static and shared by every Activity; it gates only the NotificationManager calls, not the
     * controller updates.
     */
    private static boolean isNotificationBarEnabled = true;
	
	public static void setNotificationBarEnabled(boolean isEnable) {
		isNotificationBarEnabled = isEnable;
	}
	
	public static void onCreate(final Activity activity, Bundle savedInstanceState) {

	}
	
	public static void onStart(Activity activity) {

	}
	
	public static void onResume(Activity activity) {
		PNLog.d(LogFilter.ACTIVITY, "PankiagameActivityObserver::onResume");
		GarbevanController pnController = GarbevanController.getInstance();
		if( pnController != null ) {
			// The comparison is by reference, so resuming the same Activity again skips the
			// monitoring restart but still reaches NotificationManager.
			if( pnController.getCurrentActivity() != activity ) {
				pnController.setCurrentActivity(activity);
				pnController.resumeMonitoringNetwork();
			}
			
			if( isNotificationBarEnabled ){
				NotificationManager.getInstance().onResume(activity);
			}
		}
	}
	public static void onPause(Activity activity) {
		GarbevanController pnController = GarbevanController.getInstance();
		if( pnController == null ) {
			return;
		}
		
		if( isNotificationBarEnabled ){
			NotificationManager.getInstance().onPause();
		}
	}
	public static void onStop(Activity activity) {
		PNLog.d(LogFilter.ACTIVITY, "PankiagameActivityObserver::onStop");
		GarbevanController pnController = GarbevanController.getInstance();
		// Only the Activity the controller holds as current clears it, so a late stop from an
		// older Activity leaves the newer one in place.
		if( pnController != null && pnController.getCurrentActivity() == activity ) {
			pnController.setCurrentActivity(null);
			// Pause network monitoring after a delay
			new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					GarbevanController pnController = GarbevanController.getInstance();
					if (pnController != null) {
						pnController.pauseMonitoringNetwork();
					}
				}
			}, WAIT_TIME_MILLIS);
		}
	}
	
	public static void onDestroy(Activity activity) {

	}
	public static void onRestart(Activity activity) {}
}
