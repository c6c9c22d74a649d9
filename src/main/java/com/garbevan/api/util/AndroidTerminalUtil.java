/*
 * Caches the display size on first use and derives a device identifier from telephony or, failing
 * that, from the Android ID.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * 
 * Android端末に依存したロジックを記述するクラス。
 *
 */
public class AndroidTerminalUtil {

	/**
	 * 端末のディスプレイサイズを設定。<br>
	 * CurrentActivityがNullでは実行できないので注意。
	 */
	public static void init() {
		WindowManager wm = (WindowManager) GarbevanController.getInstance().getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		// Set only after both sizes are read, so if init() throws, the next getter call runs it
		// again.
		hadInit = true;
	}

	/**
	 * ディスプレイの幅を取得。<br>
	 * CurrentActivityがNullでは実行できないので注意。
	 */
	public static int getDisplayWidth() {
		if (!hadInit) { init(); }
		return displayWidth;
	}

	/**
	 * ディスプレイの高さを取得。<br>
	 * CurrentActivityがNullでは実行できないので注意。
	 */
	public static int getDisplayHeight() {
		if (!hadInit) { init(); }
		return displayHeight;
	}
	
	/**
	 * Filled by init() and read only through the getters, which call init() first when needed.
	 */
	private static int displayWidth;
	private static int displayHeight;
	private static boolean hadInit = false;
	
	public static String getImei(Context applicationContext) {
		try {
			TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			// When the telephony ID is null or equals the fixed string tested below, the Android
			// ID is used instead.
			if (deviceId == null
				|| deviceId.equals("000000000000000")) {
				String androidId = Settings.Secure.getString(applicationContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				
				StringBuffer hexadecimal = new StringBuffer(androidId.length());
				// Joining the split parts drops every ':' separator, e.g. "ab:cd" becomes "abcd".
				String [] hexParts = androidId.split(":");
			    for(String hexaPart : hexParts) {
					hexadecimal.append(hexaPart);
				}
			    deviceId = hexadecimal.toString();
			    PNLog.i(LogFilter.MISC , "Unique ID is mac address : " + deviceId);
			}
			return deviceId;
		} catch (SecurityException e) {
			// Lacking permission to read the device ID ends up here, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

}
