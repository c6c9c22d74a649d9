/*
 * Stand-in for Facebook's Graph API (graph.facebook.com, reached through Tls), a sign-in and social
 * service. POST /oauth/access_token (client_id, email, password), the stand-in log-in page's form
 * (com.facebook.LoginActivity), makes the account at its first log-in, checks its password after
 * that, and answers a new access token for the app with its lifetime (expires_in, seconds). POST
 * /{user id or "me"}/feed (access_token, message) posts to the token's user's wall when the token was
 * issued here and has not expired. Posts are kept in memory and printed; errors are Graph's
 * OAuthException (code 190).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Facebook implements HttpHandler {
	/** Lifetime of an access token, in seconds (60 days). */
	static final long TOKEN_LIFETIME = 60L * 24 * 3600;

	/** email: {user id, password} */
	private final Map<String, String[]> accounts = new HashMap<>();
	/** access token: {user id, expiry in milliseconds} */
	private final Map<String, String[]> tokens = new HashMap<>();
	/** "user id: message", oldest first */
	public final List<String> posts = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String form : new String[] {ex.getRequestURI().getRawQuery(), new String(ex.getRequestBody().readAllBytes(), UTF_8)}) {
			for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}
		String path = ex.getRequestURI().getPath();
		String[] token = tokens.get(String.valueOf(p.get("access_token")));
		if (path.equals("/oauth/access_token") && p.containsKey("client_id") && p.containsKey("email")) {
			String[] account = accounts.computeIfAbsent(p.get("email"), k -> new String[] {String.valueOf(100001 + accounts.size()), p.get("password")});
			if (!account[1].equals(p.get("password"))) {
				error(ex, "Invalid username or password.");
				return;
			}
			String issued = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			tokens.put(issued, new String[] {account[0], String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME * 1000)});
			Twitter.reply(ex, 200, GameServer.obj("access_token", issued, "token_type", "bearer", "expires_in", TOKEN_LIFETIME).toString());
		} else if (token == null || Long.parseLong(token[1]) < System.currentTimeMillis()) {
			error(ex, token == null ? "Invalid OAuth access token." : "Error validating access token: Session has expired.");
		} else if (path.matches("/(me|" + token[0] + ")/feed") && p.containsKey("message")) {
			posts.add(token[0] + ": " + p.get("message"));
			System.out.println("wall post " + posts.get(posts.size() - 1));
			Twitter.reply(ex, 200, GameServer.obj("id", token[0] + "_" + posts.size()).toString());
		} else {
			Twitter.reply(ex, 400, GameServer.obj("error", GameServer.obj("message", "Unsupported request: " + path,
					"type", "GraphMethodException", "code", 100)).toString());
		}
	}

	private static void error(HttpExchange ex, String message) throws IOException {
		Twitter.reply(ex, 400, GameServer.obj("error", GameServer.obj("message", message, "type", "OAuthException", "code", 190)).toString());
	}
}
