/*
 * Shows splash dialogs on an activity's main thread, reports each display to the server, and
 * schedules splashes flagged as submarine as alarm broadcasts. showSplashAtRandom takes a splash
 * from Preferences and writes its increased display count back there. showSplash shows a splash
 * the caller supplies, passes the caller's listener to the dialog, and leaves the count alone.
 * sendPing and sendAck attach the controller's current session ID to each request.
 * setSubmarineSplashesAtTime gets the context, config and current activity from the controller and
 * registers one alarm per splash ID.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garbevan.Config;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Splash;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.SplashDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SplashManager {
	
	/**
	 * Window in milliseconds, ten seconds, after the core's start-active time during which
	 * isAliveSplash returns true.
	 */
	public static final long SPLASH_MAX_WAITTIME = 10000;

	public static boolean isAliveSplash() {
		// Strict less-than. With a start of 5000 ms, a check at 14999 gives 9999, which is true,
		// and a check at 15000 gives 10000, which is false.
		return System.currentTimeMillis() - GarbevanCore.getInstance().getStartActiveTime() < SPLASH_MAX_WAITTIME;
	}

	public static void showSplashAtRandom(final Context context, final Activity activity) {
		PNLog.d(LogFilter.SPLASH, "Show splash.");
		// A null result means no splash is shown, pinged or counted.
		final Splash splash = Preferences.getActiveSplashAtRandom(context);
		if (splash != null && activity != null) {
			// Posting to the activity's main looper keeps dialog creation on the UI thread
			// whatever thread calls this.
			final Handler handler = new Handler(activity.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A null listener means the caller gets no callbacks from this dialog.
					final Dialog dialog = new SplashDialog(activity, splash, null);
					dialog.show();
					// The ping result is only logged, and the display count below is updated
					// whether or not the ping succeeds.
					sendPing(splash.getSplashId(), SplashPingType.DISPLAYED, new SendPingListener() {

						@Override
						public void onSuccess() {
							PNLog.d(LogFilter.SPLASH, "Sent ping successfully.");
						}
						
						@Override
						public void onFailure(Throwable error) {
							PNLog.w("Failed to send ping: " + error);
						}
					});
					// The increment is made on this Splash object only, so the Preferences call is
					// what makes the new count persist.
					splash.incrementDisplayCount();
					Preferences.updateDisplayCountForSplash(context, splash);
				}
			});
		}
	}

	/**
	 * The splash is not null-checked here, and no display count is recorded, unlike
	 * showSplashAtRandom.
	 */
	public static void showSplash(final Context context, final Activity activity, final Splash splash, final SplashManagerListener listener) {
		PNLog.d(LogFilter.SPLASH, "Show splash.");
		if (context != null && activity != null) {
			final Handler handler = new Handler(activity.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = new SplashDialog(activity, splash, listener);
					dialog.show();
					sendPing(splash.getSplashId(), SplashPingType.DISPLAYED, new SendPingListener() {

						@Override
						public void onSuccess() {
							PNLog.d(LogFilter.SPLASH, "Sent ping successfully.");
						}
						
						@Override
						public void onFailure(Throwable error) {
							PNLog.w("Failed to send ping: " + error);
						}
					});
				}
			});
		}
	}

	/**
	 * targets carries the ping type's text; for example, DISPLAYED sends "displayed".
	 */
	public static void sendPing(int splashID, SplashPingType type, final SendPingListener listener) {
		PNLog.d(LogFilter.SPLASH, "Send ping.(" + type.getValue() + ")");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("id", String.valueOf(splashID)));
		params.add(new BasicNameValuePair("targets", type.getValue()));
		
		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SPLASH_PING, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(String content, Throwable error) {
				listener.onFailure(error);
			}
		});
	}
	
	/**
	 * Same request shape as sendPing, without the targets field.
	 */
	public static void sendAck(int splashID, final SendAckListener listener) {
		PNLog.d(LogFilter.SPLASH, "Send ack.");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("id", String.valueOf(splashID)));

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.SPLASH_ACK, params, new GarbevanAPIClient.Listener() {
			
			@Override
			public void onSuccess(String content, JSONObject json) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(String content, Throwable error) {
				listener.onFailure(error);
			}
		});
	}
	
	/**
	 * Only splashes marked submarine are scheduled, each at its own start time rather than at the
	 * time argument.
	 */
	public static void setSubmarineSplashesAtTime(long time) {
		Context context = GarbevanController.getInstance().getAppContext();
		Config config = GarbevanController.getInstance().getConfig();
		List<Splash> splashes = Preferences.getSplashesAtTime(context, time);
		for (Splash splash : splashes) {
			if (splash.isSubmarine()) {
				setToAlarmManager(GarbevanController.getInstance().getCurrentActivity(), config, splash, splash.getStartAtToDate().getTime());
			}
		}
	}
	
	private static void setToAlarmManager(Activity activity, Config config, Splash splash, long timeMillis) {
		// Used only for the log line. Integer division truncates, so 2500 ms ahead logs 2 sec, and
		// a time already past logs a negative number.
		long secondsleft = (timeMillis - System.currentTimeMillis()) / 1000;
		PNLog.d(LogFilter.SPLASH, "Start " + splash.getSplashId() +" @ " + secondsleft + "sec.");
		Intent intent = new Intent(activity, SplashBroadcastReceiver.class);
		intent.putExtra("splash_id", splash.getSplashId());
		intent.putExtra("text", splash.getText());
		// The game key and secret are encrypted with the splash's start-at text as the key, so
		// reading these extras back needs that same text.
		intent.putExtra("game_key", Aes256.getString(splash.getStartAt(), config.getGameKey()));
		intent.putExtra("game_secret", Aes256.getString(splash.getStartAt(), config.getGameSecret()));
		// The splash ID is the request code and FLAG_UPDATE_CURRENT is set, so scheduling the same
		// splash again updates the existing PendingIntent's extras instead of adding one;
		// different IDs get separate alarms.
		PendingIntent pi = PendingIntent.getBroadcast(activity, splash.getSplashId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP is a wall-clock alarm that wakes the device, and AlarmManager delivers a time
		// already in the past right away.
		am.set(AlarmManager.RTC_WAKEUP, timeMillis, pi);
	}
	
	
	/**
	 * Each value string is what the server receives as targets.
	 */
	public enum SplashPingType {
		ALERT_ACCEPTED("alert_accepted"),
		DISPLAYED("displayed"),
		VISITED("visited");
		
		private String value;
		SplashPingType(String type) {
			value = type;
		}
		public String getValue() {
			return value;
		}
	}
	
	public interface SendPingListener {
		public void onSuccess();
		public void onFailure(Throwable error);
	}
	
	public interface SendAckListener {
		public void onSuccess();
		public void onFailure(Throwable error);
	}
}
