/*
 * Checks the cached splash rules and the funnel-state rules by calling Preferences, Splash and
 * User directly on the Robolectric application context, without starting the game.
 */
package com.lannetro.lightbike2;

import android.content.Context;

import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.User.FunnelState;
import com.garbevan.api.util.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashFunnelRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aSplashShowsWithinItsDatesUpToItsDisplayLimitKeptAcrossSessions() throws Exception {
		// Splash 1 ended in the past and splash 2 starts in the future, so only splash 3, with a
		// limit of one display, is active. That makes the random pick certain.
		Preferences.updateSplashesCache(context, Arrays.asList(splash(1, "2000-01-01 00:00:00", "2001-01-01 00:00:00", 0),
				splash(2, "2999-01-01 00:00:00", "3000-01-01 00:00:00", 0), splash(3, "2000-01-01 00:00:00", "3000-01-01 00:00:00", 1)));
		Splash shown = Preferences.getActiveSplashAtRandom(context);
		assertEquals(3, shown.getSplashId());
		shown.incrementDisplayCount();
		// Saves its display count of 1.
		Preferences.updateDisplayCountForSplash(context, shown);
		// The next session lists it again: its count is kept, and its limit is reached.
		Preferences.updateSplashesCache(context, Arrays.asList(splash(3, "2000-01-01 00:00:00", "3000-01-01 00:00:00", 1)));
		assertNull(Preferences.getActiveSplashAtRandom(context));
		// A limit of 0 sets none.
		Splash unlimited = splash(4, "2000-01-01 00:00:00", "3000-01-01 00:00:00", 0);
		// With a limit of 0, even 1000 displays leave it active.
		unlimited.setDisplayCount(1000);
		assertTrue(unlimited.isActiveAtTime(new Date()));
	}

	@Test
	public void funnelStepsOfTheGuestPassToTheUserOnceAndOnlyUnsentOnesAreSent() throws Exception {
		// Before the transfer the guest holds a unsent, b sent and c unsent, and the user already
		// holds c as invalid.
		User guest = new User();
		User user = new User(new JSONObject().put("id", 7));
		guest.saveFunnelState(context, "a", FunnelState.UNSENT);
		guest.saveFunnelState(context, "b", FunnelState.SENT);
		guest.saveFunnelState(context, "c", FunnelState.UNSENT);
		user.saveFunnelState(context, "c", FunnelState.INVALID);
		Preferences.transferFunnelStatesFromGuestUser(context, user);
		// After the transfer the guest has no unsent step left.
		assertNull(guest.getUnsentFunnelStep(context));
		// The sent step b is not carried over.
		assertFalse(user.hasSavedFunnelStep(context, "b"));
		// The user's existing state for c is kept, so a is the only unsent step.
		assertEquals("a", user.getUnsentFunnelStep(context));
		user.saveFunnelState(context, "a", FunnelState.SENT);
		assertNull(user.getUnsentFunnelStep(context));
	}

	private static Splash splash(int id, String start, String end, int limit) throws Exception {
		// Builds a splash from just the fields these rules read.
		return new Splash(new JSONObject().put("id", id).put("start_at", start).put("end_at", end).put("display_limit", limit));
	}
}
