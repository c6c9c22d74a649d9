/*
 * Stand-in for the game's server: the HTTP API the SDK calls (under /api), the web UI manifest and
 * files (under /webui), the TCP back channel and the UDP NAT check and pairing service (port 6603).
 * Through Tls it also answers the store's billing host (the same API) and the Twitter and Facebook
 * stand-ins.
 * It is a stand-in, not the server: it keeps its state in memory, works out every answer from what
 * it was sent, and listens on a loopback address only.
 *
 * Start: stubs/server/run, or
 *     java -cp <classes>:<android-all jar, for org.json> gameserver.GameServer [address [http-port]]
 * (defaults 127.0.0.2 and 8080, so the client's endpoint base is http://127.0.0.2:8080/api), or
 * GameServer.start(address, httpPort) in-process and stop() to end it.
 * Settings: LB2_GAME_SECRET, the game secret (default "standin-secret"); -Dgameserver.data, the game
 * data (default stubs/server/game.json); -Dgameserver.webui, the folder of the web UI pages served to the
 * dashboard (default src/main/webui, the pages the game bundles). Paths are relative to the working directory.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {

	/** TCP back channel and UDP service port; the client has it fixed. */
	static final int PORT = 6603;
	/** How long a member's back channel may stay closed before the member leaves its rooms. */
	static final long CHANNEL_GRACE_MILLIS = 20000;
	static final String SECRET = System.getenv("LB2_GAME_SECRET") == null ? "standin-secret" : System.getenv("LB2_GAME_SECRET");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	/** Commands that change state: they carry dedup_counter and verifier, and a repeated counter gets the first answer. */
	static final Set<String> WRITES = Set.of("achievement/unlock", "leaderboard/post", "leaderboard/increment",
			"item/acquire", "item/consume", "match/finish");

	static class User {
		int id;
		String username, userkey, fullname, country, iconUrl, iconUsed;
		int gradePoint;
		final Set<Integer> achievements = new TreeSet<>();
		final Map<Integer, Long> items = new TreeMap<>();
		final Set<User> followees = new LinkedHashSet<>();
		/** network: {token, secret, account id} */
		final Map<String, String[]> links = new TreeMap<>();
		/** purchase notification: nonce, for orders started and not registered */
		final Map<String, Long> orders = new LinkedHashMap<>();
	}

	static class Sess {
		String id, publicId, createdAt, ip, udpLocal;
		User user;
		InetSocketAddress udp;
		OutputStream channel;
		final Map<String, String> answers = new HashMap<>();
	}

	static class Room {
		String id, name;
		int maxMembers, lobbyId;
		boolean isPublic, locked;
		Sess owner;
		final List<Sess> members = new ArrayList<>();
		Match match;
	}

	static class Match {
		int id;
		Room room;
		List<Sess> members;
		String startAt, endAt;
	}

	static class Score {
		final User user;
		final long value, time;

		Score(User user, long value) {
			this.user = user;
			this.value = value;
			this.time = System.currentTimeMillis();
		}
	}

	static class Pair {
		final String id;
		final Sess a, b;
		final Map<Sess, Integer> reports = new HashMap<>();

		Pair(String id, Sess a, Sess b) {
			this.id = id;
			this.a = a;
			this.b = b;
		}

		Sess other(Sess s) {
			return s == a ? b : a;
		}
	}

	static class ApiError extends RuntimeException {
		final String code, subcode;

		ApiError(String code, String subcode, String detail) {
			super(detail);
			this.code = code;
			this.subcode = subcode;
		}
	}

	private final JSONObject data;
	private final JSONObject game;
	private final String address, base;
	private final int httpPort;
	private final SecureRandom random = new SecureRandom();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer http, https;
	/** The social services' stand-ins, reached through Tls. */
	public final Twitter twitter = new Twitter();
	public final Facebook facebook = new Facebook();
	private ServerSocket tcp;
	private DatagramSocket udp;
	private final Set<Socket> channels = Collections.synchronizedSet(new HashSet<>());

	private final List<User> users = new ArrayList<>();
	private final Set<String> issuedUserkeys = new LinkedHashSet<>();
	private final Map<String, User> usersByDevice = new HashMap<>();
	private final Map<String, Sess> sessions = new LinkedHashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final Map<Integer, List<Score>> scores = new HashMap<>();
	private final Map<String, Pair> pairs = new HashMap<>();
	private final Map<String, String> accountsByToken = new HashMap<>();
	private int nextRoomId = 1, nextMatchId = 1, nextPairId = 1, nextAccountId = 1;
	/** Splash pings and funnel steps taken, in order: "splash/ping ID TARGETS", "report/track_funnel STEP". */
	private final List<String> reported = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		GameServer server = start(args.length > 0 ? args[0] : "127.0.0.2", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Stand-in game server: " + server.base + "/api, TCP and UDP " + server.address + ":" + PORT);
	}

	public static GameServer start(String address, int httpPort) throws Exception {
		GameServer server = new GameServer(address, httpPort);
		server.open();
		return server;
	}

	GameServer(String address, int httpPort) throws Exception {
		this.address = address;
		this.httpPort = httpPort;
		this.base = "http://" + address + ":" + httpPort;
		data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("gameserver.data", "stubs/server/game.json")).toPath()), UTF_8));
		game = data.getJSONObject("game");
	}

	/** The web UI files by path, read afresh from their folder for each request, so a changed page is served at once. */
	private static Map<String, byte[]> webui() throws IOException {
		Map<String, byte[]> files = new TreeMap<>();
		Path dir = Paths.get(System.getProperty("gameserver.webui", "src/main/webui"));
		if (Files.isDirectory(dir)) {
			try (Stream<Path> walk = Files.walk(dir)) {
				for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
					files.put(dir.relativize(file).toString(), Files.readAllBytes(file));
				}
			}
		}
		return files;
	}

	private void open() throws Exception {
		InetAddress host = InetAddress.getByName(address);
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		https = Tls.start(host, pool, Map.of("billing.addons.example", this::handle, "api.twitter.com", twitter, "graph.facebook.com", facebook));
		tcp = new ServerSocket(PORT, 50, host);
		udp = new DatagramSocket(new InetSocketAddress(host, PORT));
		pool.execute(this::acceptChannels);
		pool.execute(this::receiveDatagrams);
	}

	public synchronized List<String> reported() {
		return new ArrayList<>(reported);
	}

	/** Whether a back channel observes the session's events. */
	public synchronized boolean observed(String session) {
		Sess s = sessions.get(session);
		return s != null && s.channel != null;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		try {
			tcp.close();
		} catch (IOException e) {
			// closing anyway
		}
		udp.close();
		synchronized (channels) {
			for (Socket socket : channels) {
				try {
					socket.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
		pool.shutdownNow();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/webui/")) {
				serveWebUi(ex, path.substring("/webui/".length()));
				return;
			}
			JSONObject answer;
			try {
				if (!path.startsWith("/api/")) {
					throw new ApiError("invalid_api_method", "", "Unknown path: " + path);
				}
				Map<String, String> p = params(ex);
				synchronized (this) {
					answer = api(path.substring("/api/".length()), p, ex.getRemoteAddress().getAddress().getHostAddress());
				}
			} catch (ApiError e) {
				answer = obj("status", "error", "code", e.code, "subcode", e.subcode, "detail", e.getMessage());
			} catch (NumberFormatException | JSONException e) {
				answer = obj("status", "error", "code", "invalid_parameter", "subcode", "", "detail", String.valueOf(e.getMessage()));
			}
			reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
		}
		return p;
	}

	private static void parseForm(String form, Map<String, String> p) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The manifest lists every web UI file but the manifests, as path?md5 lines. */
	private void serveWebUi(HttpExchange ex, String path) throws Exception {
		System.out.println("webui " + path);
		Map<String, byte[]> webui = webui();
		byte[] body = webui.get(path);
		String type;
		if (path.equals("manifests/" + game.getString("theme") + ".manifest") && !webui.isEmpty()) {
			StringBuilder manifest = new StringBuilder();
			for (Map.Entry<String, byte[]> file : webui.entrySet()) {
				if (!file.getKey().startsWith("manifests/")) {
					manifest.append(file.getKey()).append('?').append(hex(MessageDigest.getInstance("MD5").digest(file.getValue()))).append('\n');
				}
			}
			body = manifest.toString().getBytes(UTF_8);
			type = "text/plain; charset=utf-8";
		} else if (body == null) {
			reply(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(UTF_8));
			return;
		} else {
			String ext = path.substring(path.lastIndexOf('.') + 1);
			type = Map.of("html", "text/html; charset=utf-8", "js", "application/javascript", "css", "text/css",
					"png", "image/png", "jpg", "image/jpeg").getOrDefault(ext, "application/octet-stream");
		}
		reply(ex, 200, type, body);
	}

	private JSONObject api(String command, Map<String, String> p, String ip) throws Exception {
		switch (command) {
		case "session/generate_userkey": {
			checkGameKey(p);
			if (!hmacSha1(SECRET, need(p, "time")).equals(need(p, "verifier"))) {
				throw new ApiError("invalid_parameter", "verifier", "The verifier does not match.");
			}
			String userkey = randomHex(20);
			issuedUserkeys.add(userkey);
			return ok("userkey", encrypt(userkey));
		}
		case "session/create_by_userkey": {
			checkGameKey(p);
			checkVersion(p);
			String userkey = decrypt(need(p, "userkey"));
			User user = null;
			for (User u : users) {
				if (userkey.equals(u.userkey)) {
					user = u;
				}
			}
			if (user == null) {
				if (!issuedUserkeys.remove(userkey)) {
					throw new ApiError("invalid_user_credentials", "userkey", "The userkey is unknown.");
				}
				user = newUser(userkey);
			}
			return ok("session", sessionJson(newSession(user, ip)));
		}
		case "session/create": {
			checkGameKey(p);
			checkVersion(p);
			String udid = need(p, "udid");
			String device = decrypt(udid.startsWith("!") ? udid.substring(1) : udid);
			if (!sha1(SECRET + device).equals(need(p, "verifier"))) {
				throw new ApiError("invalid_parameter", "verifier", "The verifier does not match.");
			}
			User user = usersByDevice.get(device);
			if (user == null) {
				user = newUser(randomHex(20));
				usersByDevice.put(device, user);
			}
			return ok("session", sessionJson(newSession(user, ip)));
		}
		default:
			break;
		}
		Sess s = sessions.get(need(p, "session"));
		if (s == null) {
			throw new ApiError("invalid_session", "", "The session is not valid.");
		}
		s.ip = ip;
		if (!WRITES.contains(command)) {
			return command(command, p, s);
		}
		String counter = need(p, "dedup_counter");
		if (!sha1(SECRET + s.id + counter).equals(need(p, "verifier"))) {
			throw new ApiError("invalid_parameter", "verifier", "The verifier does not match.");
		}
		String earlier = s.answers.get(command + " " + counter);
		if (earlier != null) {
			return new JSONObject(earlier);
		}
		JSONObject answer = command(command, p, s);
		s.answers.put(command + " " + counter, answer.toString());
		return answer;
	}

	private JSONObject command(String command, Map<String, String> p, Sess s) throws Exception {
		User me = s.user;
		switch (command) {
		case "session/verify":
		case "session/touch":
			return ok("session", sessionJson(s));

		case "game/show":
			if (!game.getString("id").equals(need(p, "game"))) {
				throw new ApiError("not_found", "game", "No game " + p.get("game"));
			}
			return ok("game", gameJson(me));
		case "game/revision": {
			JSONObject revision = new JSONObject(data.getJSONObject("revisions").toString());
			int total = 0;
			for (String key : keys(revision)) {
				total += revision.getInt(key);
			}
			revision.put("total", total);
			return ok("revision", revision);
		}
		case "game/achievements":
		case "game/leaderboards":
		case "game/items":
		case "game/categories":
		case "game/merchandises":
		case "game/grades":
			return ok("revision_number", data.getJSONObject("revisions").getInt(command.substring(5)), command.substring(5), data.getJSONArray(command.substring(5)));
		case "game/lobbies": {
			JSONArray lobbies = new JSONArray(data.getJSONArray("lobbies").toString());
			for (int i = 0; i < lobbies.length(); i++) {
				int count = 0;
				for (Room r : rooms.values()) {
					count += r.lobbyId == lobbies.getJSONObject(i).getInt("id") ? r.members.size() : 0;
				}
				lobbies.getJSONObject(i).put("memberships_count", count);
			}
			return ok("revision_number", data.getJSONObject("revisions").getInt("lobbies"), "lobbies", lobbies);
		}

		case "achievement/unlock": {
			JSONArray unlocked = new JSONArray();
			for (String id : list(need(p, "achievements"))) {
				unlocked.put(find("achievements", id));
			}
			for (int i = 0; i < unlocked.length(); i++) {
				me.achievements.add(unlocked.getJSONObject(i).getInt("id"));
			}
			return ok("achievements", unlocked);
		}
		case "achievement/unlocks": {
			if (p.containsKey("game") && !game.getString("id").equals(p.get("game"))) {
				throw new ApiError("not_found", "game", "No game " + p.get("game"));
			}
			User user = p.containsKey("user") ? user(p.get("user")) : me;
			JSONArray unlocks = new JSONArray();
			for (int id : user.achievements) {
				unlocks.put(find("achievements", String.valueOf(id)));
			}
			return ok("unlocks", unlocks);
		}

		case "leaderboard/post":
		case "leaderboard/increment": {
			JSONObject board = find("leaderboards", need(p, "leaderboard"));
			List<Score> posted = scores.computeIfAbsent(board.getInt("id"), k -> new ArrayList<>());
			JSONArray out = new JSONArray();
			for (String text : list(need(p, "scores"))) {
				long value = Long.parseLong(text);
				if (command.endsWith("increment")) {
					// An increment adds to the user's latest score, or to the board's base score.
					long current = board.optLong("score_base", 0);
					for (Score sc : posted) {
						current = sc.user == me ? sc.value : current;
					}
					value += current;
				}
				posted.add(new Score(me, value));
				long result = command.endsWith("increment") ? value : bestOf(ranking(board, "forever"), me);
				out.put(obj("value", result, "user", userJson(me, me)));
			}
			return ok("scores", out);
		}
		case "leaderboard/ranks": {
			User user = p.containsKey("user") ? user(p.get("user")) : me;
			String period = p.containsKey("period") ? p.get("period") : "forever";
			JSONArray ranks = new JSONArray();
			for (String id : list(need(p, "leaderboards"))) {
				JSONObject board = find("leaderboards", id);
				List<Map.Entry<User, Long>> ranking = ranking(board, period);
				JSONObject rank = obj("leaderboard", board, "total", ranking.size(), "is_ranked", false);
				for (int i = 0; i < ranking.size(); i++) {
					if (ranking.get(i).getKey() == user) {
						rank.put("value", position(ranking, i));
						rank.put("score", obj("value", ranking.get(i).getValue(), "user", userJson(user, me)));
						rank.put("is_ranked", true);
					}
				}
				ranks.put(rank);
			}
			return ok("ranks", ranks);
		}
		case "leaderboard/scores": {
			List<Map.Entry<User, Long>> ranking = ranking(find("leaderboards", need(p, "leaderboard")), p.containsKey("period") ? p.get("period") : "forever");
			if ("true".equals(p.get("reverse"))) {
				Collections.reverse(ranking);
			}
			JSONArray out = new JSONArray();
			for (Map.Entry<User, Long> entry : page(ranking, p)) {
				out.put(obj("value", entry.getValue(), "user", userJson(entry.getKey(), me)));
			}
			return ok("scores", out);
		}
		case "leaderboard/latests": {
			JSONArray latests = new JSONArray();
			for (String id : list(need(p, "leaderboards"))) {
				JSONObject board = find("leaderboards", id);
				Long latest = null;
				for (Score sc : scores.getOrDefault(board.getInt("id"), List.of())) {
					latest = sc.user == me ? Long.valueOf(sc.value) : latest;
				}
				latests.put(obj("value", latest, "leaderboard_id", board.getInt("id")));
			}
			return ok("latests", latests);
		}

		case "item/acquire":
		case "item/consume": {
			List<String> ids = list(need(p, "items")), quantities = list(need(p, "quantities"));
			if (ids.size() != quantities.size()) {
				throw new ApiError("invalid_parameter", "quantities", "One quantity is needed for each item.");
			}
			boolean acquire = command.equals("item/acquire");
			Map<Integer, Long> changed = new LinkedHashMap<>();
			for (int i = 0; i < ids.size(); i++) {
				JSONObject item = find("items", ids.get(i));
				int id = item.getInt("id");
				long quantity = Long.parseLong(quantities.get(i));
				if (quantity <= 0) {
					throw new ApiError("invalid_parameter", "quantities", "Quantities must be positive.");
				}
				long held = changed.containsKey(id) ? changed.get(id) : me.items.getOrDefault(id, 0L);
				long max = item.optLong("max_quantity", -1);
				long next = acquire ? (max < 0 ? held + quantity : Math.min(max, held + quantity)) : held - quantity;
				if (next < 0) {
					throw new ApiError("invalid_parameter", "quantities", "Not enough of item " + id + " to consume.");
				}
				changed.put(id, next);
			}
			me.items.putAll(changed);
			return ok("ownerships", ownerships(changed));
		}
		case "item/ownerships":
			return ok("ownerships", ownerships(me.items));

		case "user/show":
			return ok("user", userJson(p.containsKey("user") ? user(p.get("user")) : me, me));
		case "user/update": {
			String username = p.get("username");
			if (username != null) {
				for (User u : users) {
					if (u != me && u.username.equals(username)) {
						throw new ApiError("already_exists", "username", "The user name is taken.");
					}
				}
				if (username.isEmpty()) {
					throw new ApiError("invalid_parameter", "username", "The user name is empty.");
				}
				me.username = username;
			}
			String iconUsed = p.get("icon_used");
			if (iconUsed != null && !List.of("TWITTER", "FACEBOOK", "DEFAULT").contains(iconUsed)) {
				throw new ApiError("invalid_parameter", "icon_used", "Unknown icon source " + iconUsed);
			}
			me.iconUsed = iconUsed != null ? iconUsed : me.iconUsed;
			me.iconUrl = p.containsKey("icon_url") ? p.get("icon_url") : me.iconUrl;
			me.fullname = p.containsKey("fullname") ? p.get("fullname") : me.fullname;
			me.country = p.containsKey("country") ? p.get("country") : me.country;
			return ok("user", userJson(me, me));
		}
		case "user/follow": {
			User user = user(need(p, "user"));
			if (user == me) {
				throw new ApiError("invalid_parameter", "user", "Users cannot follow themselves.");
			}
			me.followees.add(user);
			return ok("user", userJson(user, me));
		}
		case "user/followers":
		case "user/followees": {
			User user = p.containsKey("user") ? user(p.get("user")) : me;
			List<User> list = new ArrayList<>();
			for (User u : users) {
				if (command.endsWith("followers") ? u.followees.contains(user) : user.followees.contains(u)) {
					list.add(u);
				}
			}
			JSONArray out = new JSONArray();
			for (User u : page(list, p)) {
				out.put(userJson(u, me));
			}
			return ok(command.substring(5), out);
		}
		case "user/blockees":
			// Nothing here blocks users, so nobody is blocked.
			return ok("blockees", new JSONArray());

		case "social/tokens": {
			JSONArray tokens = new JSONArray();
			for (Map.Entry<String, String[]> link : me.links.entrySet()) {
				String secret = link.getValue()[1];
				tokens.put(obj("network", link.getKey(), "token", encrypt(link.getValue()[0]), "secret", secret == null ? null : encrypt(secret)));
			}
			return ok("tokens", tokens);
		}
		case "social/link": {
			String network = need(p, "network"), token = need(p, "token");
			if (!network.equals("twitter") && !network.equals("facebook")) {
				throw new ApiError("invalid_parameter", "network", "Unknown network " + network);
			}
			// The server can't ask the network whose the token is. A Twitter token names the
			// account ("<id>-..."); any other token is given a number of the server's own.
			Matcher m = Pattern.compile("^(\\d+)-").matcher(token);
			String account = m.find() ? m.group(1) : accountsByToken.computeIfAbsent(network + " " + token, k -> String.valueOf(nextAccountId++));
			for (User u : users) {
				if (u != me && u.links.containsKey(network) && u.links.get(network)[2].equals(account)) {
					throw new ApiError("already_exists", network, "The account is linked to another user.");
				}
			}
			me.links.put(network, new String[] {token, p.get("secret"), account});
			return ok("user", userJson(me, me));
		}
		case "social/unlink":
			if (me.links.remove(need(p, "network")) == null) {
				throw new ApiError("not_linked", p.get("network"), "The network is not linked.");
			}
			return ok("user", userJson(me, me));

		case "splash/ping":
			if (!List.of("alert_accepted", "displayed", "visited").contains(need(p, "targets"))) {
				throw new ApiError("invalid_parameter", "targets", "Unknown ping " + p.get("targets"));
			}
			find("splashes", need(p, "id"));
			return report(me, command + " " + p.get("id") + " " + p.get("targets"));
		case "splash/ack":
			find("splashes", need(p, "id"));
			return ok();
		case "report/track_funnel": {
			String step = need(p, "step");
			for (int i = 0; i < data.getJSONArray("funnel_steps").length(); i++) {
				if (data.getJSONArray("funnel_steps").getString(i).equals(step)) {
					return report(me, command + " " + step);
				}
			}
			throw new ApiError("invalid_parameter", "step", "Unknown step " + step);
		}
		case "introspection/report":
			System.out.println("report [" + p.get("level") + "] " + me.username + ": " + need(p, "text"));
			return ok();

		case "purchase/unfinished_orders": {
			JSONArray orders = new JSONArray();
			for (Map.Entry<String, Long> order : me.orders.entrySet()) {
				orders.put(obj("notification", order.getKey(), "nonce", order.getValue()));
			}
			return ok("orders", orders);
		}
		case "purchase/start": {
			String notification = need(p, "notification");
			if (me.orders.containsKey(notification)) {
				throw new ApiError("already_exists", "notification", "The notification is registered.");
			}
			me.orders.put(notification, random.nextLong() & Long.MAX_VALUE);
			return ok("nonce", me.orders.get(notification));
		}
		case "purchase/register":
			// There is no market here to take payments, so no order is ever paid.
			need(p, "signed_data");
			throw new ApiError("not_allowed", "unpaid", "No payment is known for these orders.");

		case "room/create": {
			int max = Integer.parseInt(need(p, "max_members"));
			if (max < 2) {
				throw new ApiError("invalid_parameter", "max_members", "A room needs room for two.");
			}
			leaveRooms(s);
			Room r = new Room();
			r.id = String.valueOf(nextRoomId++);
			r.name = need(p, "name");
			r.maxMembers = max;
			r.isPublic = "true".equals(p.get("is_public"));
			r.lobbyId = p.containsKey("lobby_id") ? find("lobbies", p.get("lobby_id")).getInt("id") : 0;
			r.owner = s;
			r.members.add(s);
			rooms.put(r.id, r);
			return ok("room", roomJson(r));
		}
		case "room/find": {
			List<Room> found = new ArrayList<>();
			for (Room r : rooms.values()) {
				if (r.isPublic && !r.locked && r.members.size() < r.maxMembers && !r.members.contains(s)
						&& (!p.containsKey("lobby_id") || p.get("lobby_id").equals(String.valueOf(r.lobbyId)))) {
					found.add(r);
				}
			}
			JSONArray out = new JSONArray();
			for (Room r : page(found, p)) {
				out.put(roomJson(r));
			}
			return ok("rooms", out);
		}
		case "room/show":
			return ok("room", roomJson(room(p)));
		case "room/memberships":
			return ok("memberships", memberships(room(p)));
		case "room/join": {
			Room r = room(p);
			if (!r.members.contains(s)) {
				if (r.locked || r.members.size() >= r.maxMembers) {
					throw new ApiError("not_allowed", "room", "The room is locked or full.");
				}
				leaveRooms(s);
				r.members.add(s);
				event(r.members, "/room/" + r.id + "/join", obj("membership", membership(s), "maxed_out", r.members.size() >= r.maxMembers));
			}
			return ok("memberships", memberships(r));
		}
		case "room/leave": {
			Room r = room(p);
			if (!r.members.contains(s)) {
				throw new ApiError("not_member", "room", "Not a member of the room.");
			}
			leave(r, s);
			return ok("memberships", memberships(r));
		}
		case "room/unlock":
		case "room/delete": {
			Room r = room(p);
			if (r.owner != s) {
				throw new ApiError("not_allowed", "room", "Only the room's owner may do this.");
			}
			if (command.equals("room/unlock")) {
				r.locked = false;
			} else {
				rooms.remove(r.id);
				List<Sess> others = new ArrayList<>(r.members);
				others.remove(s);
				event(others, "/room/" + r.id + "/remove", obj("room", obj("id", r.id)));
			}
			return ok();
		}

		case "match/start": {
			Room r = room(p);
			if (!r.members.contains(s)) {
				throw new ApiError("not_member", "room", "Not a member of the room.");
			}
			if (r.match != null && r.match.endAt == null) {
				throw new ApiError("already_exists", "match", "A match is running in the room.");
			}
			r.locked |= "true".equals(p.get("lock"));
			Match m = new Match();
			m.id = nextMatchId++;
			m.room = r;
			m.members = new ArrayList<>(r.members);
			m.startAt = TIME.format(Instant.now());
			r.match = m;
			event(m.members, "/room/" + r.id + "/match_start", obj("match", matchJson(m)));
			return ok("match", matchJson(m));
		}
		case "match/finish": {
			Room r = room(p);
			Match m = r.match;
			if (m == null) {
				throw new ApiError("not_found", "match", "No match was started in the room.");
			}
			if (!m.members.contains(s)) {
				throw new ApiError("not_member", "match", "Not a player of the match.");
			}
			// The first finish settles the match; later ones from the other players get the result.
			if (m.endAt == null) {
				List<String> names = list(need(p, "users")), points = list(p.getOrDefault("grade_points", ""));
				if (points.size() != names.size()) {
					throw new ApiError("invalid_parameter", "grade_points", "One grade point is needed for each user.");
				}
				for (String score : list(p.getOrDefault("match_scores", ""))) {
					Long.parseLong(score);
				}
				Map<User, Integer> changes = new LinkedHashMap<>();
				for (int i = 0; i < names.size(); i++) {
					User player = null;
					for (Sess x : m.members) {
						player = x.user.username.equals(names.get(i)) ? x.user : player;
					}
					if (player == null) {
						throw new ApiError("not_member", "users", names.get(i) + " did not play the match.");
					}
					changes.put(player, Integer.parseInt(points.get(i)));
				}
				for (Map.Entry<User, Integer> change : changes.entrySet()) {
					change.getKey().gradePoint = Math.max(0, change.getKey().gradePoint + change.getValue());
				}
				m.endAt = TIME.format(Instant.now());
				event(m.members, "/room/" + r.id + "/match_finish", obj("match", matchJson(m)));
			}
			return ok("match", matchJson(m));
		}
		default:
			throw new ApiError("invalid_api_method", "", "Unknown command " + command);
		}
	}

	// ---------------------------------------------------------------- model

	private User newUser(String userkey) {
		User u = new User();
		u.id = users.size() + 1;
		u.username = "player" + u.id;
		u.userkey = userkey;
		// A new user starts at the lowest grade.
		JSONArray grades = data.optJSONArray("grades");
		for (int i = 0; grades != null && i < grades.length(); i++) {
			u.gradePoint = i == 0 ? grades.optJSONObject(i).optInt("point") : Math.min(u.gradePoint, grades.optJSONObject(i).optInt("point"));
		}
		users.add(u);
		return u;
	}

	/** A user has one session: a new one ends the earlier ones, which their back channels are told. */
	private Sess newSession(User user, String ip) throws Exception {
		for (Sess old : new ArrayList<>(sessions.values())) {
			if (old.user == user) {
				event(List.of(old), "/session/" + old.id + "/delete", new JSONObject());
				leaveRooms(old);
				closeChannel(old);
				sessions.remove(old.id);
			}
		}
		Sess s = new Sess();
		s.id = randomHex(20);
		s.publicId = randomHex(20);
		s.createdAt = TIME.format(Instant.now());
		s.user = user;
		s.ip = ip;
		sessions.put(s.id, s);
		return s;
	}

	private JSONObject report(User user, String entry) {
		reported.add(entry);
		System.out.println("reported by " + user.username + ": " + entry);
		return ok();
	}

	/** The splashes not yet ended: a submarine splash is sent ahead of its start, for its alarm. */
	private JSONObject sessionJson(Sess s) throws Exception {
		JSONArray splashes = new JSONArray();
		String now = TIME.format(Instant.now());
		for (int i = 0; i < data.getJSONArray("splashes").length(); i++) {
			JSONObject sp = data.getJSONArray("splashes").getJSONObject(i);
			if (now.compareTo(sp.getString("end_at")) <= 0) {
				splashes.put(obj("id", sp.getInt("id"), "game_id", game.getInt("id"), "display_limit", sp.optInt("display_limit", -1),
						"start_at", sp.getString("start_at"), "end_at", sp.getString("end_at"), "image_url", base + "/webui/" + sp.getString("image"),
						"link_url", sp.optString("link_url", null), "text", sp.optString("text", null), "is_debug", sp.optBoolean("is_debug"),
						"is_submarine", sp.optBoolean("is_submarine")));
			}
		}
		return obj("id", s.id, "public_id", s.publicId, "created_at", s.createdAt, "userkey", encrypt(s.user.userkey),
				"user", userJson(s.user, s.user), "game", gameJson(s.user), "splashes", splashes);
	}

	private JSONObject gameJson(User viewer) throws Exception {
		JSONObject current = null;
		JSONArray versions = game.getJSONArray("versions");
		for (int i = 0; i < versions.length(); i++) {
			current = versions.getJSONObject(i).optBoolean("is_current") ? versions.getJSONObject(i) : current;
		}
		JSONArray followees = new JSONArray();
		for (User u : viewer.followees) {
			followees.put(userJson(u, viewer));
		}
		boolean ui = Files.isDirectory(Paths.get(System.getProperty("gameserver.webui", "src/main/webui")));
		return obj("id", game.getString("id"), "name", game.getString("name"), "description", game.optString("description"),
				"current_version", current, "market_url", "market://search?q=pname:" + game.getString("package"),
				"manifest_url", ui ? base + "/webui/manifests/" + game.getString("theme") + ".manifest" : null,
				"background_image_url", ui ? base + "/webui/" + game.getString("background_image") : null,
				"os", game.optString("os"), "developer", obj("name", game.optString("developer")), "price", game.optString("price"),
				"screenshot_urls", new JSONArray(), "followees", followees, "features", game.getJSONArray("features"));
	}

	private JSONObject userJson(User u, User viewer) throws Exception {
		JSONObject enrollment = new JSONObject();
		JSONArray grades = data.getJSONArray("grades");
		if (grades.length() > 0) {
			// The user's grade is the highest one whose point the user has reached, else the lowest.
			JSONObject grade = null, lowest = null;
			for (int i = 0; i < grades.length(); i++) {
				JSONObject g = grades.getJSONObject(i);
				lowest = lowest == null || g.getInt("point") < lowest.getInt("point") ? g : lowest;
				grade = g.getInt("point") <= u.gradePoint && (grade == null || g.getInt("point") > grade.getInt("point")) ? g : grade;
			}
			enrollment.put("grade_status", obj("grade_point", u.gradePoint, "grade", grade == null ? lowest : grade));
		}
		int point = 0, total = 0;
		JSONArray achievements = data.getJSONArray("achievements");
		for (int i = 0; i < achievements.length(); i++) {
			total += achievements.getJSONObject(i).getInt("value");
			point += u.achievements.contains(achievements.getJSONObject(i).getInt("id")) ? achievements.getJSONObject(i).getInt("value") : 0;
		}
		if (total > 0) {
			enrollment.put("achievement_status", obj("achievement_point", point, "achievement_total", total));
		}
		String[] twitter = u.links.get("twitter"), facebook = u.links.get("facebook");
		return obj("id", u.id, "username", u.username, "fullname", u.fullname, "country", u.country, "icon_url", u.iconUrl,
				"icon_used", u.iconUsed, "is_guest", false, "is_secured", false, "is_following", viewer != null && viewer.followees.contains(u),
				"twitter_id", twitter == null ? null : Long.valueOf(twitter[2]), "facebook_id", facebook == null ? null : facebook[2],
				"enrollment", enrollment);
	}

	private JSONObject roomJson(Room r) throws Exception {
		return obj("id", r.id, "name", r.name, "max_members", r.maxMembers, "is_public", r.isPublic, "is_locked", r.locked,
				"lobby_id", r.lobbyId > 0 ? r.lobbyId : null, "memberships", memberships(r));
	}

	private JSONArray memberships(Room r) throws Exception {
		JSONArray out = new JSONArray();
		for (Sess m : r.members) {
			out.put(membership(m));
		}
		return out;
	}

	/** A member is known by its public session id, at the address its UDP packets come from. */
	private JSONObject membership(Sess s) throws Exception {
		return obj("id", s.publicId, "ip", s.udp != null ? s.udp.getAddress().getHostAddress() : s.ip, "user", userJson(s.user, null));
	}

	private JSONObject matchJson(Match m) throws Exception {
		JSONArray players = new JSONArray();
		for (Sess s : m.members) {
			players.put(userJson(s.user, null));
		}
		return obj("id", m.id, "room_id", m.room.id, "users", players, "start_at", m.startAt, "end_at", m.endAt);
	}

	private static JSONArray ownerships(Map<Integer, Long> items) throws Exception {
		JSONArray out = new JSONArray();
		for (Map.Entry<Integer, Long> item : items.entrySet()) {
			out.put(obj("item_id", item.getKey(), "quantity", item.getValue()));
		}
		return out;
	}

	private void leaveRooms(Sess s) throws Exception {
		for (Room r : new ArrayList<>(rooms.values())) {
			if (r.members.contains(s)) {
				leave(r, s);
			}
		}
	}

	/** The others are told; an empty room closes, and an owner who leaves hands the room on. */
	private void leave(Room r, Sess s) throws Exception {
		r.members.remove(s);
		if (r.members.isEmpty()) {
			rooms.remove(r.id);
			return;
		}
		r.owner = r.owner == s ? r.members.get(0) : r.owner;
		event(r.members, "/room/" + r.id + "/leave", obj("membership", obj("id", s.publicId)));
	}

	/** Each user's score in the period, best first; a board sorted by "min" ranks low scores first. */
	private List<Map.Entry<User, Long>> ranking(JSONObject board, String period) throws Exception {
		long from;
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		switch (period) {
		case "forever":
			from = Long.MIN_VALUE;
			break;
		case "daily":
			from = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			break;
		case "weekly":
			from = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			break;
		case "monthly":
			from = today.withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			break;
		default:
			throw new ApiError("invalid_parameter", "period", "Unknown period " + period);
		}
		boolean min = "min".equals(board.optString("sort_by"));
		Map<User, Long> best = new LinkedHashMap<>();
		for (Score sc : scores.getOrDefault(board.getInt("id"), List.of())) {
			Long old = best.get(sc.user);
			if (sc.time >= from && (old == null || (min ? sc.value < old : sc.value > old))) {
				best.put(sc.user, sc.value);
			}
		}
		List<Map.Entry<User, Long>> ranking = new ArrayList<>(best.entrySet());
		ranking.sort((x, y) -> min ? Long.compare(x.getValue(), y.getValue()) : Long.compare(y.getValue(), x.getValue()));
		return ranking;
	}

	private static long bestOf(List<Map.Entry<User, Long>> ranking, User user) {
		for (Map.Entry<User, Long> entry : ranking) {
			if (entry.getKey() == user) {
				return entry.getValue();
			}
		}
		return 0;
	}

	/** Equal scores share a rank: the rank is one more than the number of better scores. */
	private static int position(List<Map.Entry<User, Long>> ranking, int index) {
		int first = index;
		while (first > 0 && ranking.get(first - 1).getValue().equals(ranking.get(index).getValue())) {
			first--;
		}
		return first + 1;
	}

	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int offset = Math.min(list.size(), Math.max(0, Integer.parseInt(p.getOrDefault("offset", "0"))));
		int limit = Integer.parseInt(p.getOrDefault("limit", "-1"));
		return list.subList(offset, limit < 0 ? list.size() : Math.min(list.size(), offset + limit));
	}

	private JSONObject find(String key, String id) throws Exception {
		JSONArray array = data.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optString("id").equals(id.trim())) {
				return array.getJSONObject(i);
			}
		}
		throw new ApiError("not_found", key, "No " + key + " " + id);
	}

	/** By user name, or else by id. */
	private User user(String name) {
		for (User u : users) {
			if (u.username.equals(name)) {
				return u;
			}
		}
		for (User u : users) {
			if (String.valueOf(u.id).equals(name)) {
				return u;
			}
		}
		throw new ApiError("not_found", "user", "No user " + name);
	}

	private Room room(Map<String, String> p) {
		Room r = rooms.get(need(p, "room"));
		if (r == null) {
			throw new ApiError("not_found", "room", "No room " + p.get("room"));
		}
		return r;
	}

	private void checkGameKey(Map<String, String> p) throws Exception {
		if (!game.getString("key").equals(need(p, "game_key"))) {
			throw new ApiError("invalid_parameter", "game_key", "Unknown game key.");
		}
	}

	/** A version older than every version of the game must be updated. */
	private void checkVersion(Map<String, String> p) throws Exception {
		String version = p.get("version");
		JSONArray versions = game.getJSONArray("versions");
		int oldest = Integer.MAX_VALUE;
		for (int i = 0; i < versions.length(); i++) {
			oldest = Math.min(oldest, versionNumber(versions.getJSONObject(i).getString("value")));
		}
		if (version != null && versionNumber(version) < oldest) {
			throw new ApiError("invalid_parameter", "version", "Version " + version + " must be updated.");
		}
	}

	/** "1.2.3" is 10203 and "1.2" is 10200, as the client counts. */
	private static int versionNumber(String version) {
		String[] parts = version.split("\\.");
		return Integer.parseInt(parts[0]) * 10000 + (parts.length > 1 ? Integer.parseInt(parts[1]) * 100 : 0)
				+ (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
	}

	private static String need(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null) {
			throw new ApiError("missing_parameter", name, "Missing parameter " + name);
		}
		return value;
	}

	/** "3,5," gives [3, 5]. */
	private static List<String> list(String text) {
		List<String> out = new ArrayList<>();
		for (String part : text.split(",")) {
			if (!part.trim().isEmpty()) {
				out.add(part.trim());
			}
		}
		return out;
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<>();
		o.keys().forEachRemaining(keys::add);
		return keys;
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static JSONObject ok(Object... keysAndValues) {
		return put(obj(keysAndValues), "status", "ok");
	}

	private static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// ---------------------------------------------------------------- TCP back channel

	private void acceptChannels() {
		while (!tcp.isClosed()) {
			try {
				Socket socket = tcp.accept();
				channels.add(socket);
				pool.execute(() -> readChannel(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Lines end with one 0 byte; "observe <session>" sends that session's events here. */
	private void readChannel(Socket socket) {
		OutputStream out = null;
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1; ) {
				if (c != 0) {
					line.write(c);
					continue;
				}
				String text = line.toString(UTF_8).trim();
				line.reset();
				if (text.startsWith("observe ")) {
					synchronized (this) {
						Sess s = sessions.get(text.substring("observe ".length()).trim());
						if (s != null) {
							s.channel = out;
						}
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		}
		channels.remove(socket);
		synchronized (this) {
			for (Sess s : sessions.values()) {
				if (out != null && s.channel == out) {
					s.channel = null;
					pool.execute(() -> leaveIfGone(s));
				}
			}
		}
	}

	/**
	 * A member whose channel stays closed has gone and leaves its rooms, as by room/leave. The client
	 * closes its channel in the background and opens it again on return, and a player who drops out
	 * of a match reaches the others' games first through their heartbeats (a peer silent for 8 s).
	 */
	private void leaveIfGone(Sess s) {
		try {
			Thread.sleep(CHANNEL_GRACE_MILLIS);
			synchronized (this) {
				if (s.channel == null && sessions.containsValue(s)) {
					leaveRooms(s);
				}
			}
		} catch (Exception e) {
			// stopped
		}
	}

	private void event(List<Sess> to, String topic, JSONObject data) throws Exception {
		byte[] message = obj("status", "ok", "events", new JSONArray().put(obj("topic", topic, "data", data))).toString().getBytes(UTF_8);
		for (Sess s : to) {
			if (s.channel != null) {
				try {
					s.channel.write(message);
					s.channel.write(0);
					s.channel.flush();
				} catch (IOException e) {
					s.channel = null;
				}
			}
		}
	}

	private static void closeChannel(Sess s) {
		try {
			if (s.channel != null) {
				s.channel.close();
			}
		} catch (IOException e) {
			// already closed
		}
		s.channel = null;
	}

	// ---------------------------------------------------------------- UDP

	private void receiveDatagrams() {
		byte[] buffer = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), UTF_8);
				synchronized (this) {
					datagram(text, (InetSocketAddress) packet.getSocketAddress());
				}
			} catch (Exception e) {
				if (!udp.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Text commands; anything else (keep-alive and heartbeat packets) needs no answer. */
	private void datagram(String text, InetSocketAddress from) throws Exception {
		String[] words = text.trim().split(" ");
		Sess s = null;
		for (Sess x : sessions.values()) {
			s = from.equals(x.udp) ? x : s;
		}
		switch (words[0]) {
		case "stun.start":
			s = words.length > 2 ? sessions.get(words[2]) : null;
			if (s == null) {
				send(from, obj("status", "error", "code", "invalid_session", "detail", "The session is not valid."));
				return;
			}
			s.udp = from;
			s.udpLocal = words[1];
			send(from, obj("status", "ok", "do", "stun.ack", "you", endpoint(from)));
			break;
		case "stun.ack":
			if (s != null) {
				send(from, obj("status", "ok", "do", "stun.symmetric"));
			}
			break;
		case "stun.symmetric":
			// With one server address, cone kinds can't be told apart: a client seen where it
			// says it is has no NAT, one whose mapping holds is taken as port-restricted.
			if (s != null && words.length > 1) {
				String verdict = endpoint(from).equals(s.udpLocal) ? "NO_NAT" : endpoint(from).equals(words[1]) ? "PORT_RESTRICTED_CONE" : "SYMMETRIC";
				send(from, obj("status", "ok", "do", "stun.done", "verdict", verdict));
			}
			break;
		case "pair.start": {
			Sess a = words.length > 2 ? sessions.get(words[1]) : null;
			if (a == null) {
				return;
			}
			a.udp = from;
			Sess b = null;
			for (Sess x : sessions.values()) {
				b = x.publicId.equals(words[2]) ? x : b;
			}
			if (b == null || b == a || b.udp == null) {
				send(from, obj("do", "pair.fail", "with", words[2]));
				return;
			}
			Pair pair = null;
			for (Pair x : pairs.values()) {
				pair = (x.a == a && x.b == b || x.a == b && x.b == a) && x.reports.size() < 2 ? x : pair;
			}
			if (pair == null) {
				pair = new Pair(String.valueOf(nextPairId++), a, b);
				pairs.put(pair.id, pair);
			}
			send(a.udp, obj("do", "p2p.punch.start", "pair", pair.id, "opponent", obj("endpoint", endpoint(b.udp), "session", b.publicId)));
			send(b.udp, obj("do", "p2p.punch.start", "pair", pair.id, "opponent", obj("endpoint", endpoint(a.udp), "session", a.publicId)));
			break;
		}
		case "pair.report": {
			// Both ends report their punch results; the pair holds when each got answers.
			JSONObject report = new JSONObject(text.substring(text.indexOf(' ') + 1));
			Pair pair = pairs.get(report.optString("pair"));
			Sess reporter = sessions.get(report.optString("session"));
			if (pair == null || (reporter != pair.a && reporter != pair.b)) {
				return;
			}
			pair.reports.put(reporter, report.optInt("count"));
			if (pair.reports.size() == 2) {
				String verdict = pair.reports.get(pair.a) > 0 && pair.reports.get(pair.b) > 0 ? "pair.done" : "pair.fail";
				send(pair.a.udp, obj("do", verdict, "with", pair.b.publicId));
				send(pair.b.udp, obj("do", verdict, "with", pair.a.publicId));
			}
			break;
		}
		case "pair.delete": {
			Sess deleter = words.length > 1 ? sessions.get(words[1]) : null;
			for (String id : Arrays.asList(words).subList(Math.min(2, words.length), words.length)) {
				Pair pair = pairs.get(id);
				if (pair != null && deleter != null && (deleter == pair.a || deleter == pair.b)) {
					pairs.remove(id);
					if (pair.other(deleter).udp != null) {
						send(pair.other(deleter).udp, obj("for", "pair.delete", "with", deleter.publicId));
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	private void send(InetSocketAddress to, JSONObject message) throws IOException {
		byte[] bytes = message.toString().getBytes(UTF_8);
		udp.send(new DatagramPacket(bytes, bytes.length, to));
	}

	private static String endpoint(InetSocketAddress a) {
		return a.getAddress().getHostAddress() + ":" + a.getPort();
	}

	// ---------------------------------------------------------------- crypto

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static String sha1(String text) throws Exception {
		return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8)));
	}

	static String hmacSha1(String key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
		return hex(mac.doFinal(text.getBytes(UTF_8)));
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	/** As the client's Aes256: key SHA-256(secret), AES/CBC/PKCS5Padding, Base64 of IV + cipher text. */
	private String encrypt(String plain) throws Exception {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
		byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
		System.arraycopy(encrypted, 0, out, 16, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	private String decrypt(String encrypted) {
		try {
			byte[] in = Base64.getDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey(), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), UTF_8);
		} catch (Exception e) {
			throw new ApiError("invalid_parameter", "encryption", "The value does not decrypt with the game secret.");
		}
	}

	private static SecretKeySpec aesKey() throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(UTF_8)), "AES");
	}
}
