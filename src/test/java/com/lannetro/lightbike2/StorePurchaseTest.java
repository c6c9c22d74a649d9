/*
 * Buys the same item twice through the SDK, waiting after each for the listener's callback, and
 * checks that both fail as checkouts the buyer cancelled and that the game server then lists no
 * unfinished orders for the session.
 */
package com.lannetro.lightbike2;

import com.garbevan.Garbevan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SDK's purchase through the store against the unpaid market and the billing server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
	@Test
	public void declinedPurchaseFailsAndLetsTheNextOneRun() throws Exception {
		GameRun.start();
		List<String> failures = new ArrayList<>();
		Garbevan.PurchaseListener listener = new Garbevan.PurchaseListener() {
			public void onSuccess() {
				// A success is recorded as the word success, so an unexpected success shows up in
				// the final comparison.
				failures.add("success");
			}

			public void onFailure(String message) {
				failures.add(message);
			}
		};
		Garbevan.purchase("com.lannetro.lightbike2.item.turboboost10", listener);
		GameRun.waitFor(() -> failures.size() == 1);
		// The second purchase starts only after the first failure has been reported, which checks
		// that a declined purchase does not block the next one.
		Garbevan.purchase("com.lannetro.lightbike2.item.turboboost10", listener);
		GameRun.waitFor(() -> failures.size() == 2);
		assertEquals(List.of("Failed to purchase: RESULT_USER_CANCELED", "Failed to purchase: RESULT_USER_CANCELED"), failures);
		String orders = new String(new URL("http://" + GameRun.HOST + ":8080/api/purchase/unfinished_orders?session="
				+ Garbevan.getSessionId()).openStream().readAllBytes(), UTF_8);
		assertTrue(orders, orders.contains("\"orders\":[]"));
	}
}
