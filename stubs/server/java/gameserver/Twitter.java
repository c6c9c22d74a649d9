/*
 * Stand-in for Twitter's API (api.twitter.com, reached through Tls), a social service: xAuth sign-in
 * (POST /oauth/access_token), GET /1.1/account/verify_credentials.json and POST
 * /1.1/statuses/update.json. Every request must carry an OAuth 1.0 HMAC-SHA1 signature (RFC 5849)
 * made with the registered app's consumer secret and, after sign-in, the token's secret; OAuth fields
 * sent both in the Authorization header and as parameters count once. Anything else is answered 401.
 * An account is made at its first sign-in; later sign-ins must give its password. Tweets are kept in
 * memory and printed. Setting: LB2_TWITTER_CONSUMER, "key:secret" of the registered app (default the
 * values the app is built with).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Twitter implements HttpHandler {
	static final String[] CONSUMER = System.getenv().getOrDefault("LB2_TWITTER_CONSUMER",
			"YOUR_TWITTER_CONSUMER_KEY:YOUR_TWITTER_CONSUMER_SECRET").split(":", 2);

	/** screen name: {id, password} */
	private final Map<String, String[]> accounts = new HashMap<>();
	/** access token: {token secret, screen name} */
	private final Map<String, String[]> tokens = new HashMap<>();
	/** "screen name: text", oldest first */
	public final List<String> tweets = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new TreeMap<>(), oauth = new TreeMap<>();
		parse(ex.getRequestURI().getRawQuery(), "&", p);
		parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), "&", p);
		String header = ex.getRequestHeaders().getFirst("Authorization");
		parse(header == null ? null : header.replaceFirst("^OAuth ", "").replace("\"", ""), ", *", oauth);
		p.putAll(oauth);
		String path = ex.getRequestURI().getPath(), token = p.get("oauth_token");
		String[] tokenSecret = tokens.get(token);
		String signature = p.remove("oauth_signature");
		if (!CONSUMER[0].equals(p.get("oauth_consumer_key")) || (token != null && tokenSecret == null)
				|| signature == null || !signature.equals(sign(ex.getRequestMethod(), "https://api.twitter.com" + path, p,
						CONSUMER[1], tokenSecret == null ? "" : tokenSecret[0]))) {
			reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
		} else if (path.equals("/oauth/access_token") && token == null && "client_auth".equals(p.get("x_auth_mode"))) {
			String name = p.getOrDefault("x_auth_username", ""), password = p.getOrDefault("x_auth_password", "");
			String[] account = accounts.computeIfAbsent(name, k -> new String[] {String.valueOf(1000 + accounts.size()), password});
			if (name.isEmpty() || !account[1].equals(password)) {
				reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
				return;
			}
			String issued = account[0] + "-" + Long.toHexString(random.nextLong()), secret = Long.toHexString(random.nextLong());
			tokens.put(issued, new String[] {secret, name});
			reply(ex, 200, "oauth_token=" + issued + "&oauth_token_secret=" + secret + "&user_id=" + account[0] + "&screen_name=" + name);
		} else if (path.equals("/1.1/account/verify_credentials.json") && tokenSecret != null) {
			reply(ex, 200, user(tokenSecret[1]).toString());
		} else if (path.equals("/1.1/statuses/update.json") && tokenSecret != null && p.containsKey("status")) {
			tweets.add(tokenSecret[1] + ": " + p.get("status"));
			System.out.println("tweet " + tweets.get(tweets.size() - 1));
			reply(ex, 200, GameServer.obj("id", tweets.size(), "text", p.get("status"), "user", user(tokenSecret[1])).toString());
		} else {
			reply(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	private JSONObject user(String name) {
		String id = accounts.get(name)[0];
		return GameServer.obj("id", Long.parseLong(id), "screen_name", name, "profile_image_url", "https://api.twitter.com/profile_images/" + id + ".png");
	}

	/** RFC 5849 3.4: HMAC-SHA1 of the signature base string under the key consumerSecret&tokenSecret. */
	static String sign(String method, String url, Map<String, String> params, String consumerSecret, String tokenSecret) {
		Map<String, String> sorted = new TreeMap<>();
		params.forEach((k, v) -> sorted.put(encode(k), encode(v)));
		StringBuilder normalized = new StringBuilder();
		sorted.forEach((k, v) -> normalized.append(normalized.length() == 0 ? "" : "&").append(k).append('=').append(v));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(
					(method + "&" + encode(url) + "&" + encode(normalized.toString())).getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 3986 percent-encoding, as RFC 5849 3.6 asks. */
	static String encode(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void parse(String text, String separator, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split(separator)) {
			int i = pair.indexOf('=');
			into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
