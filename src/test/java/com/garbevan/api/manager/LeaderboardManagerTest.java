/*
 * Unit tests for LeaderboardManager's score conversions and for reading a Rank from JSON. Each
 * test calls static methods directly with fixed numbers, so no setup or shared state is involved.
 */
package com.garbevan.api.manager;

import com.garbevan.LeaderboardFormat;
import com.garbevan.Rank;

import org.json.JSONObject;
import org.junit.Test;

import java.security.InvalidParameterException;

import static com.garbevan.LeaderboardFormat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class LeaderboardManagerTest {
	@Test
	public void floatFormatsScaleBothWaysAndKeepMinusOne() {
		LeaderboardFormat[] formats = { LeaderboardFormatFloat1, LeaderboardFormatFloat2, LeaderboardFormatFloat3 };
		float[] values = { 123.4f, 12.34f, 1.234f };
		for (int i = 0; i < formats.length; i++) {
			// The three float formats scale by 10, 100 and 1000, so 1234 becomes 123.4, 12.34 and
			// 1.234, and each converts back exactly with a delta of 0. A score of -1 stays -1 for
			// every format.
			assertEquals(values[i], LeaderboardManager.toFloatScore(1234, formats[i]), 0);
			assertEquals(1234, LeaderboardManager.fromFloatScore(values[i], formats[i]));
			assertEquals(-1, LeaderboardManager.fromFloatScore(-1, formats[i]));
		}
		assertEquals(19.99f, LeaderboardManager.toFloatMoneyScore(1999, LeaderboardFormatMoneyTwoDecimals), 0);
		assertEquals(1999, LeaderboardManager.fromFloatMoneyScore(19.99f, LeaderboardFormatMoneyTwoDecimals));
		assertEquals(-1, LeaderboardManager.toFloatMoneyScore(-1, LeaderboardFormatMoneyTwoDecimals), 0);
	}

	@Test
	public void timeFormatsAreSeconds() {
		// The minute format works in seconds: 3 becomes 180, and 150 seconds becomes 3, so the
		// reverse conversion rounds 2.5 up instead of truncating. The second format turns 95.4
		// into 95, and the hundredths format maps 12345 to 123.45 within 1e-4.
		assertEquals(180, LeaderboardManager.toTimeScore(3, LeaderboardFormatElaspedTimeToMinute), 0);
		assertEquals(3, LeaderboardManager.fromTimeScore(150, LeaderboardFormatElaspedTimeToMinute));
		assertEquals(95, LeaderboardManager.toTimeScore(95, LeaderboardFormatElaspedTimeToSecond), 0);
		assertEquals(95, LeaderboardManager.fromTimeScore(95.4, LeaderboardFormatElaspedTimeToSecond));
		assertEquals(123.45, LeaderboardManager.toTimeScore(12345, LeaderboardFormatElaspedTimeToTheHunsredthOfASecond), 1e-4);
		assertEquals(12345, LeaderboardManager.fromTimeScore(123.45, LeaderboardFormatElaspedTimeToTheHunsredthOfASecond));
		assertEquals(-1, LeaderboardManager.toTimeScore(-1, LeaderboardFormatElaspedTimeToMinute), 0);
	}

	@Test
	public void otherFormatsAreRefused() {
		// Each conversion refuses formats from the other families with InvalidParameterException,
		// for example an integer format for a float conversion or a float format for a money one.
		assertThrows(InvalidParameterException.class, () -> LeaderboardManager.toFloatScore(1, LeaderboardFormatInteger));
		assertThrows(InvalidParameterException.class, () -> LeaderboardManager.fromFloatScore(1, LeaderboardFormatMoneyTwoDecimals));
		assertThrows(InvalidParameterException.class, () -> LeaderboardManager.toTimeScore(1, LeaderboardFormatFloat1));
		assertThrows(InvalidParameterException.class, () -> LeaderboardManager.fromTimeScore(1, LeaderboardFormatInteger));
		assertThrows(InvalidParameterException.class, () -> LeaderboardManager.toFloatMoneyScore(1, LeaderboardFormatMoneyWholeNumbers));
		assertThrows(InvalidParameterException.class, () -> LeaderboardManager.fromFloatMoneyScore(1, LeaderboardFormatFloat2));
	}

	@Test
	public void aRankWithAPlainNumberForItsScoreIsRead() throws Exception {
		// A score of 5000000000 is beyond int range; the test checks that rank and user count are
		// still read.
		Rank rank = Rank.generateFromRankJSON(new JSONObject("{\"value\": 3, \"total\": 7, \"score\": 5000000000}"));
		assertEquals(3, rank.getRank());
		assertEquals(7, rank.getUserCount());
	}
}
