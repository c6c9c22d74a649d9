package com.lannetro.lightbike2;

import android.os.Looper;

import com.garbevan.InternalSettings;

import gameserver.GameServer;
import gameserver.Tls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game as a player starts it, against the stand-in game server: one of each per test JVM (the
 * SDK keeps its state in statics), with the main looper run on real time.
 */
final class GameRun {
	static final String HOST = System.getProperty("server", "127.0.0.2");
	static GameServer server;
	static ActivityController<LightBike2Activity> controller;

	static LightBike2Activity start() throws Exception {
		if (server == null) server = GameServer.start(HOST, 8080);
		Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), Tls.hosts(HOST));
		InternalSettings.mEndpointBase = "http://" + HOST + ":8080/api";
		InternalSettings.mPrimaryHost = HOST;
		// a track outlasts the run: Robolectric doubles a looping track's events at each pass (device.Device)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		controller = Robolectric.buildActivity(LightBike2Activity.class).setup();
		LightBike2Activity game = controller.get();
		waitFor(game::isLoggedIn);
		return game;
	}

	/** Has the stand-in server started next serve its game data with these versions of the game. */
	static void serveVersions(String versions) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Path.of("stubs/server/game.json"))));
		data.getJSONObject("game").put("versions", new JSONArray(versions));
		File file = File.createTempFile("game", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes());
		System.setProperty("gameserver.data", file.getPath());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 20);
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
	}
}
