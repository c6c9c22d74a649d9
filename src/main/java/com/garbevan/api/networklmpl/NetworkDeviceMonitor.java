/*
 * Tracks whether the device has a connected active network through ConnectivityManager. It keeps
 * the previous reading so updateStatus can log whether the state changed before storing the new
 * one.
 */
package com.garbevan.api.networklmpl;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class NetworkDeviceMonitor {

	private boolean isConnect;
	
	public boolean updateStatus() {
		boolean nowStatus = getLatestStatusFromManager();
		// The XOR is true when the old and new readings differ. The stored reading starts as
		// false.
		PNLog.i(LogFilter.SESSION, "Network Device Info. now:" + isConnect + ". changed? " + (isConnect ^ nowStatus ) );
		isConnect = nowStatus;
		return isConnect;
	}
	
	private ConnectivityManager mConnectivityManager;
	private boolean getLatestStatusFromManager() {
		boolean isNetworkEnable = false;
		mConnectivityManager = (ConnectivityManager) GarbevanController.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Having no active network at all counts as disconnected.
		if ( mConnectivityManager.getActiveNetworkInfo() != null ) {
			isNetworkEnable = mConnectivityManager.getActiveNetworkInfo().isConnected();
		}
		return isNetworkEnable;
	}
	
}
