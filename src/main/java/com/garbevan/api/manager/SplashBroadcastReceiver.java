package com.garbevan.api.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbevan.R;
import com.garbevan.Splash;
import com.garbevan.SplashActivity;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Receives the alarm SplashManager sets for a submarine splash and posts a notification that opens
 * SplashActivity with the splash.
 */
public class SplashBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int splashId = intent.getIntExtra("splash_id", -1);
		Splash splash = null;
		for (Splash cached : Preferences.getAllSplashes(context)) {
			if (cached.getSplashId() == splashId) {
				splash = cached;
				break;
			}
		}
		// The game key and secret were encrypted under the splash's start time. An alarm for a splash
		// no longer cached, or whose start time has changed since, does not decrypt and is dropped.
		if (splash == null
				|| Aes256.decryptString(splash.getStartAt(), intent.getStringExtra("game_key")) == null
				|| Aes256.decryptString(splash.getStartAt(), intent.getStringExtra("game_secret")) == null) {
			PNLog.w("Dropped the alarm of splash " + splashId + ".");
			return;
		}
		PNLog.d(LogFilter.SPLASH, "Notify splash " + splashId + ".");

		Intent splashIntent = new Intent(context, SplashActivity.class);
		splashIntent.putExtra("splash_id", splashId);
		splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, splashId, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.pn_notification_garbevan_icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("text"))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(splashId, notification);
	}
}
