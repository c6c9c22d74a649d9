package com.lannetro.lightbike2;

import com.garbevan.Garbevan;
import com.garbevan.api.db.DataSynchronizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lannetro.lightbike2.ItemsTest.serverQuantity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
	@Test
	public void checksClampingMergingAndTheSyncAfterLogin() throws Exception {
		GameRun.start();
		GameRun.waitFor(() -> Garbevan.getItems().size() == 5);
		ItemsTest.Heard heard = new ItemsTest.Heard();
		try {
			Garbevan.consumeItem(20, 0, heard);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// Quantities stay within 0 and the item's max (92 holds at most 1; 20 has no max).
		Garbevan.acquireItem(92, 5, heard);
		assertEquals(1, Garbevan.quantityOfItem(92));
		assertEquals("success 1", heard.next());
		Garbevan.acquireItem(20, 100000, heard);
		assertEquals(100000, Garbevan.quantityOfItem(20));
		assertEquals("success 100000", heard.next());

		// Changes made while a request is in flight go out together in the next one.
		ItemsTest.Heard acquire = new ItemsTest.Heard(), consume1 = new ItemsTest.Heard(), consume2 = new ItemsTest.Heard();
		Garbevan.acquireItem(21, 3, acquire);
		Garbevan.consumeItem(21, 1, consume1);
		Garbevan.consumeItem(21, 1, consume2);
		assertEquals("success 3", acquire.next());
		assertEquals("merged", consume1.next());
		assertEquals("success 1", consume2.next());
		Garbevan.consumeItem(21, 5, heard);
		assertEquals(0, Garbevan.quantityOfItem(21));
		assertEquals("success 0", heard.next());

		// An item had on the server only is brought down by the sync.
		Garbevan.acquireItemDirectly(19, 1, heard);
		assertEquals("success 1", heard.next());
		assertEquals(0, Garbevan.quantityOfItem(19));
		DataSynchronizer.startSynchronization(true, null);
		GameRun.waitFor(() -> Garbevan.quantityOfItem(19) == 1);
		assertEquals("success 1", serverQuantity(19));

		// A round with changes that cancel out (92), an acquire (20) and a consume (21) sends each once.
		Garbevan.acquireItem(21, 5, heard);
		Garbevan.consumeItem(92, 1, heard);
		Garbevan.acquireItem(92, 1, heard);
		Garbevan.acquireItem(20, 1, heard);
		Garbevan.consumeItem(21, 2, heard);
		assertEquals("success 3", AchievementsTest.eventually(() -> serverQuantity(21), "success 3"));
		assertEquals("success 100001", serverQuantity(20));
	}
}
