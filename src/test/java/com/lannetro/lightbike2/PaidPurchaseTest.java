/*
 * Runs the game's billing against an in-process market that prices every product at 0.99 and signs
 * purchase data with an RSA private key, so the game's signature check passes. Robolectric's
 * service binding hands the game this market in place of the unpaid default. The test owns one
 * consumable before the game starts, then buys a part and a coin pack by delivering signed results
 * straight to onActivityResult. It checks credits, which purchases were consumed and in what
 * order, and the Unity messages.
 */
package com.lannetro.lightbike2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.lannetro.lightbike2.billing.IABItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** G3's rules when the market is paid: a market stand-in of this test alone, signing with a test key. */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {
	/** Private half of the key whose public half the pom gives the game (LB2_BILLING_KEY). */
	private static final String KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgVCBdSQNBMcHEma4baDCUIvYK3QUnzION5aV8vAcfRzYSgbCckyOJwPxRlApP+N1EJjDweJ841+YjiVMN+UbQUgRTajgtilPFXk4+hcpeoH9tPrLBymudVylTaxhI7amJ/kq20B0GBipwdTOeKLK3imUR6LhaDvaxddBWuKMjhl2IAPhlxXTyFRWGYQfOQG62Eu5Q3v3Ke93TISHeKD9imXV5fIidG8rC6F3jn97fjzPQn4JTRX9kj02iLJhKU+mY9edz8LDS+9g247CT7fPtm5CdNmnNVP9jVpR8U4Poh1/0+6r9DAZPZjHVchT2p/9nWKRC5ku2XET+qNKWC+kMF2/tvyTTzm3TC26KWQyZVAFXEzKX0/dc7W9sa5BpwJFIkgUf0sOI8LUn5wl2/qvXz9E92vVcaxueb+L6ZWY9tlMs4eGq86zZD7sD0tw3ypAL6RJXZYV7huCpNVrrF+Xh2jpUs1W7itgIY6Qe1x77lGqsWwWG8fK5rtM7ZGvmtC0XWAq0RdLgdoP065MYAoGNSffgy0SpUqL9xiH1Bx8KUvF/Ut4eijIqWoWLllmL8uf7/mKZIUFxDBndidzJ89YEWwA0RvIibRgTTWZF9Dp5ySHN1Ums2nTnCtCIul0AtWOwU904he66L7g1K9eCQECs6G3KwPhqGSSywJ/95pKLLSYjfH+pvfbpMvu/diGF2L9dCnuylVbPa0ReLLJQn1NtPaaxdDJ1859h6D+/wesRrlVwMoCKH4c2bXO6pzbvAmUSEYKFYCH5FPeeSqz3pLKMLGhPTNMCx8PwS7";

	/** Sells every product at 0.99; what is bought stays owned until consumed. */
	static class PaidMarket extends IInAppBillingService.Unpaid {
		/**
		 * Purchase JSON keyed by SKU. Insertion order keeps getPurchases and the final keySet
		 * assertion in the order things were bought.
		 */
		final Map<String, String> owned = new LinkedHashMap<>();
		/**
		 * SKUs in the order their consumption succeeded; the test expects exactly [rocket, coins].
		 */
		final List<String> consumed = new ArrayList<>();
		/**
		 * Counts getBuyIntent calls; the test polls it to know the game has opened a purchase
		 * flow.
		 */
		int sold;

		/**
		 * Stores the purchase with token "token-" + sku and replaces any earlier entry for that
		 * SKU. It returns the stored text so the test signs exactly the string getPurchases will
		 * later sign.
		 */
		synchronized String buy(String sku) {
			owned.put(sku, "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0}");
			return owned.get(sku);
		}

		@Override
		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			sold++;
			Bundle answer = new Bundle();
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
			ArrayList<String> signatures = new ArrayList<>();
			owned.values().forEach(data -> signatures.add(sign(data)));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			ArrayList<String> details = new ArrayList<>();
			skus.getStringArrayList("ITEM_ID_LIST").forEach(sku -> details.add("{\"productId\":\"" + sku + "\",\"price\":\"0.99\"}"));
			Bundle answer = new Bundle();
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
			String sku = token.substring("token-".length());
			return owned.remove(sku) != null && consumed.add(sku) ? 0 : 8;
		}
	}

	/**
	 * Parses the PKCS#8 key on every call and signs the UTF-8 bytes with SHA1withRSA, returning
	 * the signature in Base64. Any failure is rethrown unchecked.
	 */
	static String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))));
			signer.update(data.getBytes(UTF_8));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The result a finished purchase flow returns: response code 0, the purchase data, and a
	 * signature over that same string.
	 */
	static Intent paid(String data) {
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
	}

	@Test
	public void consumablesAreConsumedThenCreditedOncePartsAtOnce() throws Exception {
		String rocket = IABItems.ROCKET_JUMP_10.getValue(), body = IABItems.D_TYPE_BODY.getValue(), coins = IABItems.LB_COIN_PACK_S.getValue();
		PaidMarket market = new PaidMarket();
		// Owned before the game starts, so the game can only learn of it through getPurchases.
		market.buy(rocket);
		// Any bind to the billing action in the market package now gets this PaidMarket.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), market);
		// Captured before start so the message for the purchase credited at startup is included.
		Supplier<String> unity = PurchaseTest.captureUnity();
		LightBike2Activity game = GameRun.start();
		// The owned-purchase check after data sync consumes and credits what was bought before.
		GameRun.waitFor(() -> game.getQuantityOfItem(IABItems.ROCKET_JUMP_10.getItemID()) == 10 && "0.99".equals(game.getProductPrice(coins)));

		game.purchaseProduct(body);
		GameRun.waitFor(() -> market.sold == 1);
		// A result under request code 1 must credit nothing; only the one under 10001 below adds
		// the part.
		game.onActivityResult(1, Activity.RESULT_OK, paid(market.buy(body)));
		assertEquals(0, game.getQuantityOfItem(IABItems.D_TYPE_BODY.getItemID()));
		game.onActivityResult(10001, Activity.RESULT_OK, paid(market.owned.get(body)));
		GameRun.waitFor(() -> game.getQuantityOfItem(IABItems.D_TYPE_BODY.getItemID()) == 1);

		game.purchaseProduct(coins);
		GameRun.waitFor(() -> market.sold == 2);
		Intent result = paid(market.buy(coins));
		// The same result is delivered twice. The test expects 100 coins, a single consumption and
		// a single message.
		game.onActivityResult(10001, Activity.RESULT_OK, result);
		game.onActivityResult(10001, Activity.RESULT_OK, result);
		GameRun.waitFor(() -> game.getQuantityOfItem(IABItems.LB_COIN_PACK_S.getItemID()) == 100);
		assertEquals(List.of(rocket, coins), market.consumed);
		// The part is never consumed, so it alone stays owned.
		assertEquals(List.of(body), new ArrayList<>(market.owned.keySet()));
		assertEquals("UnitySendMessage Product Purchaser OnProductPurchased " + rocket + "\n"
				+ "UnitySendMessage Product Purchaser OnProductPurchased " + body + "\n"
				+ "UnitySendMessage Product Purchaser OnProductPurchased " + coins + "\n", unity.get());
	}
}
