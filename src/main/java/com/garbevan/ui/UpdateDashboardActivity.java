package com.garbevan.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Brings the web UI resources up to date before the dashboard shows a page. When the update
 * succeeds, the page the dashboard asked for is handed back; otherwise no data is, and the
 * dashboard falls back to its home page.
 */
public class UpdateDashboardActivity extends BaseDashboardActivity {

	private static final String EXTRA_STACK_URI = "com.garbevan.ui.parts.DashboardView.stack_uri";
	private static final String EXTRA_EXTRACT_ONLY = "com.garbevan.ui.parts.DashboardView.extract_only";
	private static final String RESULT_STACK_URI = "com.garbevan.ui.UpdateDashboardActivity.stack_uri";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String stackUri = getIntent().getStringExtra(EXTRA_STACK_URI);
		boolean extractOnly = getIntent().getBooleanExtra(EXTRA_EXTRACT_ONLY, false);
		PNLog.i(LogFilter.WEBUI_UPDATER, "Start UI update. extract_only is " + extractOnly);

		WebUiResourceUpdateManager.getInstance().setUpdateResourceListener(new WebUiResourceUpdateManagerListener() {
			@Override
			public void onSuccess() {
				Intent data = new Intent();
				data.putExtra(RESULT_STACK_URI, stackUri);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onFailed(GarbevanError error) {
				PNLog.w("UI update failed. " + error);
				finish();
			}

			@Override
			public void onException(Exception e) {
				PNLog.e(e);
				finish();
			}
		});
		WebUiResourceUpdateManager.getInstance().updateWebUIResources(extractOnly);
	}

	@Override
	public void onBackPressed() {
		WebUiResourceUpdateManager.getInstance().cancel();
		super.onBackPressed();
	}
}
