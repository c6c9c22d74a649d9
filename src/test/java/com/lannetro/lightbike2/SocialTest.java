package com.lannetro.lightbike2;

import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.InternalSettings;
import com.garbevan.OAuthHttpClient;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.TwitterManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow, and Twitter and Facebook against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * Callbacks in the order they arrived: listener appends to it and next removes from the front.
	 */
	private final List<String> heard = new ArrayList<>();

	/** A listener of any of the social interfaces: it notes each call, with its arguments. */
	private <T> T listener(Class<T> type) {
		// Handles every method of the interface. A call with no arguments is noted as its bare
		// name; otherwise as name, a space and Arrays.toString, e.g. "onSuccess [t, s]". Each call
		// returns null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			heard.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
			return null;
		}));
	}

	/**
	 * Blocks until at least one callback is noted, then removes the oldest, so each callback is
	 * checked exactly once and in order.
	 */
	private String next() throws InterruptedException {
		GameRun.waitFor(() -> !heard.isEmpty());
		return heard.remove(0);
	}

	/**
	 * A plain GET to the local server on port 8080, returning the body decoded as UTF-8.
	 */
	private static String api(String command) throws Exception {
		return new String(new URL("http://" + GameRun.HOST + ":8080/api/" + command).openStream().readAllBytes(), UTF_8);
	}

	@Test
	public void followTweetAndWallPostReachTheirServices() throws Exception {
		LightBike2Activity game = GameRun.start();
		InternalSettings settings = GarbevanController.getInstance().getInternalSettings();
		// A second player, made as the SDK makes one: a userkey, then a session with it.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(System.getenv("LB2_GAME_SECRET").getBytes(UTF_8), "HmacSHA1"));
		// The 20-byte MAC is read as a positive BigInteger and zero-padded to 40 hex digits, so a
		// MAC starting with byte 0x0a still prints as "0a…".
		String verifier = String.format("%040x", new BigInteger(1, mac.doFinal("1".getBytes(UTF_8))));
		String userkey = new JSONObject(api("session/generate_userkey?game_key=YOUR_GAME_KEY&time=1&verifier=" + verifier)).getString("userkey");
		String other = new JSONObject(api("session/create_by_userkey?game_key=YOUR_GAME_KEY&userkey=" + URLEncoder.encode(userkey, UTF_8)))
				.getJSONObject("session").getJSONObject("user").getString("username");

		Garbevan.followUserByName(other, listener(Garbevan.FollowUserListener.class));
		assertEquals("onSuccess", next());
		// The server's followee list must now name the other player.
		assertTrue(api("user/followees?session=" + Garbevan.getSessionId()).contains("\"username\":\"" + other + "\""));
		Garbevan.followUserByName("nobody", listener(Garbevan.FollowUserListener.class));
		assertTrue(next().startsWith("onFailure"));

		// Twitter: an unlinked user's tweet fails; a linked one's reaches Twitter, text intact.
		Garbevan.postTweet("unlinked", listener(Garbevan.PostTweetListener.class));
		assertTrue(next().contains("Access token is not found."));
		TwitterManager.login("alice", "alices password", listener(TwitterManager.TwitterLoginListener.class));
		// Turns "onSuccess [token, secret]" into its two arguments by stripping the prefix and the
		// trailing bracket, then splitting on ", ".
		String[] tokens = next().replaceAll("^onSuccess \\[|\\]$", "").split(", ");
		TwitterManager.link(tokens[0], tokens[1], listener(TwitterManager.TwitterLinkListener.class));
		assertEquals("onSuccess", next());
		assertTrue(Garbevan.isTwitterLinked());
		Garbevan.postTweet("Good game, all! 100% *fair*~", listener(Garbevan.PostTweetListener.class));
		assertEquals("onSuccess", next());
		assertEquals(List.of("alice: Good game, all! 100% *fair*~"), GameRun.server.twitter.tweets);

		// Facebook: log in from the dashboard through the log-in page, link, post to the wall.
		game.launchDashboard();
		LightBike2DashboardActivity dashboard = Robolectric.buildActivity(LightBike2DashboardActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		FacebookManager.openSession(listener(FacebookManagerListener.class));
		// openSession starts the log-in page for a result from the dashboard.
		ShadowActivity.IntentForResult logIn = shadowOf(dashboard).getNextStartedActivityForResult();
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class, logIn.intent).setup().get();
		page.logIn("alice@example.com", "alices password");
		GameRun.waitFor(page::isFinishing);
		// Robolectric does not route activity results, so the page's result is handed back to the
		// dashboard here.
		shadowOf(dashboard).receiveResult(logIn.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("onFacebookLoginSuccess", next());
		// The token's expiry is kept as epoch milliseconds in text.
		assertEquals(String.valueOf(Session.getActiveSession().getExpirationDate().getTime()), settings.getFacebookExpireIn());
		FacebookManager.link(listener(FacebookManager.FacebookLinkListener.class));
		assertEquals("onSuccess", next());
		assertTrue(Garbevan.isFacebookLinked());
		Garbevan.postToFacebookWall("Good game, all!", listener(Garbevan.PostToFacebookWallListener.class));
		assertEquals("onSuccess", next());
		assertEquals(1, GameRun.server.facebook.posts.size());

		// At the next log-in the links' tokens come from the game server again.
		settings.setTwitterTokens(null, null);
		settings.setFacebookKeys(null, null, null);
		GarbevanCore.getInstance().destroySession();
		GarbevanCore.getInstance().startLoginSystem(Looper.getMainLooper());
		GameRun.waitFor(() -> settings.getTwitterAccessToken() != null && settings.getFacebookToken() != null);
		assertTrue(Garbevan.isTwitterLinked() && Garbevan.isFacebookLinked());
		Garbevan.postTweet("Again!", listener(Garbevan.PostTweetListener.class));
		assertEquals("onSuccess", next());
	}

	/** The example of Twitter's "Creating a signature": its base string and key sign to this value. */
	@Test
	public void oauthSignatureFollowsRfc5849() throws Exception {
		OAuthHttpClient client = new OAuthHttpClient("xvz1evFS4wEEPTGEFPHBog", "kAzPIfP79Ty20p7aeg5IA8N2EOpkZ0VliBBeS8T7aCc");
		client.setAccessToken("379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd", "LsukesMgRwP8rfpOu3erTl4C94tRXMEQjU6YOh0gV");
		List<NameValuePair> params = new ArrayList<>();
		String[] pairs = {"status", "Hello Ladies + Gentlemen, a signed OAuth request!", "include_entities", "true",
				"oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog", "oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg",
				"oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "1318622958",
				"oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd", "oauth_version", "1.0"};
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// generateSignature is private and takes the HTTP method, the URL and the parameter list.
		Method sign = OAuthHttpClient.class.getDeclaredMethod("generateSignature", String.class, String.class, List.class);
		sign.setAccessible(true);
		assertEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", sign.invoke(client, "POST", "https://api.twitter.com/1.1/statuses/update.json", params));
	}
}
