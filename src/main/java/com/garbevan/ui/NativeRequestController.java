package com.garbevan.ui;

import android.content.Intent;

/**
 * What the dashboard screen lends to native requests: starting an activity whose result goes
 * back to the request, and closing the dashboard.
 */
public interface NativeRequestController {
	void startActivityForResult(Intent intent, NativeRequest request);
	void dismissDashboard();
}
