/*
 * Plays or stops the title music of the shared BaseLightBike2Activity around the dashboard's
 * lifecycle, but only after onSaveInstanceState has run. The flag it relies on is set there and
 * cleared on each resume.
 */
package com.lannetro.lightbike2;

import android.os.Bundle;

import com.garbevan.ui.DashboardActivity;

public class LightBike2DashboardActivity extends DashboardActivity {

	private boolean isOnSaveInstanceStateCalled;
	private BaseLightBike2Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = BaseLightBike2Activity.getInstance();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    isOnSaveInstanceStateCalled = true;
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Music restarts only if it is stopped and the dashboard saved its state before this
		// resume.
		if (activity != null
				&& activity.isBgmStopped()
				&& isOnSaveInstanceStateCalled) {
			activity.playTitleBgm();
		}		
		isOnSaveInstanceStateCalled = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (activity != null && isOnSaveInstanceStateCalled) {
			activity.stopBgm();
		}
	}
	
}
