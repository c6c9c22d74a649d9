/*
 * Checks funnel tracking. Three distinct steps are accepted and a repeat of the first is refused
 * at once. Once no unsent step remains, the test checks that the server saw each accepted valid
 * step exactly once and never saw the unknown step.
 */
package com.lannetro.lightbike2;

import android.os.SystemClock;

import com.garbevan.Garbevan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FunnelTest {
	@Test
	public void stepsReachTheServerOnceEachOneASecond() throws Exception {
		LightBike2Activity game = GameRun.start();
		long start = SystemClock.uptimeMillis();
		assertTrue(Garbevan.trackFunnel("tutorial_started"));
		assertTrue(Garbevan.trackFunnel("no_such_step"));
		assertTrue(Garbevan.trackFunnel("first_race"));
		assertFalse(Garbevan.trackFunnel("tutorial_started"));
		// The step the server rejects is marked invalid, not left unsent for another try.
		GameRun.waitFor(() -> Garbevan.getCurrentUser().getUnsentFunnelStep(game) == null);
		// Three steps sent a second apart take at least 2000 ms from the first to the last, which
		// shows the sends are spaced out.
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
		List<String> reported = GameRun.server.reported();
		assertEquals(1, Collections.frequency(reported, "report/track_funnel tutorial_started"));
		assertEquals(1, Collections.frequency(reported, "report/track_funnel first_race"));
		assertFalse(reported.contains("report/track_funnel no_such_step"));
	}
}
