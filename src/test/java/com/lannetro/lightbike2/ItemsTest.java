/*
 * Checks items against the server. The game's acquire and consume calls change the local count at
 * once and reach the server later, while the direct calls change only the server. Heard turns
 * listener callbacks into strings that tests await in order, and serverQuantity asks the server
 * through it.
 */
package com.lannetro.lightbike2;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.garbevan.ItemOwnership;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
	/** Records each callback as "success QUANTITY", "merged" or "failure CODE". */
	static class Heard implements Garbevan.AcquireItemListener, Garbevan.ConsumeItemListener, Garbevan.GetQuantityOfItemListener {
		/**
		 * Callbacks are appended as they arrive and next takes them from the front, so each next
		 * returns the oldest unread callback.
		 */
		final List<String> calls = new ArrayList<>();

		public void onSuccess(List<ItemOwnership> ownerships) {
			calls.add("success " + ownerships.get(0).getQuantity());
		}

		public void onSuccess(ItemOwnership ownership) {
			calls.add("success " + ownership.getQuantity());
		}

		public void onMerged() {
			calls.add("merged");
		}

		public void onFailure(GarbevanError error) {
			calls.add("failure " + error.code);
		}

		String next() throws InterruptedException {
			// Polls while running the main looper until a callback arrives, and fails after
			// GameRun's default of 20 seconds.
			GameRun.waitFor(() -> !calls.isEmpty());
			return calls.remove(0);
		}
	}

	/** The server's quantity of an item. */
	static String serverQuantity(int itemId) throws InterruptedException {
		Heard heard = new Heard();
		Garbevan.getQuantityOfItemDirectly(itemId, heard);
		return heard.next();
	}

	@Test
	public void acquireConsumeAndCountReachTheServer() throws Exception {
		LightBike2Activity game = GameRun.start();
		GameRun.waitFor(() -> Garbevan.getItems().size() == 5);
		game.acquireItem(20, 5);
		game.consumeItem(20, 2);
		assertEquals(3, game.getQuantityOfItem(20));
		// 5 acquired minus 2 consumed gives 3 locally at once. The server is polled until it
		// agrees, because the change reaches it later.
		assertEquals("success 3", AchievementsTest.eventually(() -> serverQuantity(20), "success 3"));

		Heard heard = new Heard();
		Garbevan.acquireItemDirectly(21, 4, heard);
		assertEquals("success 4", heard.next());
		Garbevan.consumeItemDirectly(21, 1, heard);
		assertEquals("success 3", heard.next());
		assertEquals("success 3", serverQuantity(21));
		// The direct calls changed only the server, so the local count of item 21 is still 0.
		assertEquals(0, game.getQuantityOfItem(21));

		assertTrue(game.hasMerchandise(20));
		assertFalse(game.hasMerchandise(19));
	}
}
