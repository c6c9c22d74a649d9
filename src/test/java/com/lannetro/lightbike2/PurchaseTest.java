package com.lannetro.lightbike2;

import com.garbevan.Garbevan;
import com.lannetro.lightbike2.billing.IABItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/** The game's purchases against the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void unpaidPurchasesFailAndCreditNothing() throws Exception {
		LightBike2Activity game = GameRun.start();
		// Waits for the five items to load so that SKU lookups below have data.
		GameRun.waitFor(() -> Garbevan.getItems().size() == 5);
		Supplier<String> unity = captureUnity();
		String sku = IABItems.TURBO_BOOST_10.getValue();
		game.purchaseProduct(null);
		game.purchaseProduct(sku);
		game.launchMerchandiseDetail(sku);
		game.purchaseProduct("com.lannetro.lightbike2.item.unknown");
		// n occurrences split into n + 1 pieces, so a length of 4 means three failure messages
		// have arrived.
		GameRun.waitFor(() -> unity.get().split("OnFailedToPurchase", -1).length == 4);
		assertEquals("UnitySendMessage Product Purchaser OnProductPurchased \n"
				+ "UnitySendMessage Product Purchaser OnFailedToPurchase \n".repeat(3), unity.get());
		assertEquals(0, game.getQuantityOfItem(IABItems.TURBO_BOOST_10.getItemID()));
		assertEquals("0", game.getProductPrice(sku));
		// A known SKU reports its multiple; the unknown one below reports -1.
		assertEquals(10, game.getMultipleOfMerchandise(sku));
		assertEquals(-1, game.getMultipleOfMerchandise("com.lannetro.lightbike2.item.unknown"));
	}

	/** The messages the game sends Unity from now on (the Unity stand-in prints each). */
	static Supplier<String> captureUnity() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Replaces System.out for the rest of the JVM; the supplier rereads the whole buffer, so
		// each call returns every Unity line since capture, each ending in a newline.
		System.setOut(new PrintStream(out, true));
		return () -> out.toString().lines().filter(line -> line.startsWith("UnitySendMessage")).map(line -> line + "\n").collect(Collectors.joining());
	}
}
