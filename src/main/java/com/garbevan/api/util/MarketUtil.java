/*
 * Opens market search screens through ACTION_VIEW intents and tests URLs for two market URI
 * prefixes.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * マーケットを起動する際に利用する静的メソッドを含む。
 */
public class MarketUtil {

	public static final void searchAndroidMarketForPackage(Context context, String pname) {
		// The package name is appended unencoded, unlike the free-text search below, which goes
		// through Uri.encode.
		startMarketActivity(context, "market://search?q=pname:" + pname);
	}
	
	public static final void searchAndroidMarketForString(Context context, String str) {
		startMarketActivity(context, "market://search?q=" + Uri.encode(str));
	}

	public static final void searchAndroidMarketForDeveloper(Context context, String dev) {
		startMarketActivity(context, "market://search?q=pub:" + dev);
	}
	
	public static final void startMarketActivity(Context context, String uri) {
		Uri marketUri = Uri.parse(uri);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// NEW_TASK lets a context that is not an Activity, such as the application context, start
		// the activity.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}

	/**
	 * Android Marketアプリ起動用URLかどうかを判定する。<br>
	 * @param url 起動対象
	 * @return Android Marketアプリ起動であればTrue。
	 */
	public static boolean isAndroidMarketApp(String url) {
		String andoroidMarketPrefix = "market://search?q=pname:";
		int index = url.indexOf(andoroidMarketPrefix);
		return (index == 0);
	}

	/**
	 * auone marketアプリ起動用URLかどうかを判定する。<br>
	 * @param url 起動対象
	 * @return auone marketアプリ起動であればTrue。
	 */
	public static boolean isAuoneMarket(String url) {
		String auoneMarketPrefix = "auonemkt://details?id=";
		int index = url.indexOf(auoneMarketPrefix);
		return (index == 0);
	}
	
}
