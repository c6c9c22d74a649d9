/*
 * Checks the SDK's version handling: a newer current version on the server shows the version-up
 * notification, and version strings turn into integers that compare part by part.
 */
package com.lannetro.lightbike2;

import android.widget.TextView;

import com.garbevan.R;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.util.MiscUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	@Test
	public void aNewerCurrentVersionOnTheServerShowsTheVersionUpNotification() throws Exception {
		GameRun.serveVersions("[{name: '1.0', value: '1.0'}, {name: '1.1', value: '1.1', is_current: true}]");
		GameRun.start();
		GameRun.waitFor(() -> NotificationManager.getInstance().mNotificationView != null && "Version 1.1 is available".equals(
				((TextView) NotificationManager.getInstance().mNotificationView.findViewById(R.id.TitleTextView)).getText().toString()));
	}

	@Test
	public void versionsCompareByEachPart() {
		// Each part takes two decimal digits, so 1.2.3 gives 1*10000 + 2*100 + 3 = 10203.
		assertEquals(10203, MiscUtil.convertStringVersionToInteger("1.2.3"));
		// Under that scheme 1.10 gives 11000 and 1.9.9 gives 10909, while a lone part is expected
		// to give -1.
		assertTrue(MiscUtil.convertStringVersionToInteger("1.10") > MiscUtil.convertStringVersionToInteger("1.9.9"));
		assertEquals(-1, MiscUtil.convertStringVersionToInteger("2"));
	}
}
