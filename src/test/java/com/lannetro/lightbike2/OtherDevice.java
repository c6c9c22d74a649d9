package com.lannetro.lightbike2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A second player: a game on a stand-in device in its own JVM (the SDK keeps its state in statics), driven by commands. */
class OtherDevice implements AutoCloseable {
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final Process device;
	private final PrintWriter commands;

	OtherDevice() throws IOException {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "-Dserver=" + GameRun.HOST, "device.Device"));
		device = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream(), UTF_8))) {
				for (String line; (line = out.readLine()) != null; ) {
					if (line.startsWith("= ") || line.startsWith("! ") || line.startsWith("script found(")) answers.add(line.trim());
				}
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		commands = new PrintWriter(device.getOutputStream(), true);
	}

	void println(String command) {
		commands.println(command);
	}

	/** The next answer of the other device to a command, while this game keeps running. */
	String ask(String command) {
		commands.println(command);
		String[] answer = new String[1];
		try {
			GameRun.waitFor(() -> (answer[0] = answers.poll()) != null, 60);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return answer[0];
	}

	/** The player, once logged in, opens its dashboard and picks the internet match. */
	void openInternetMatch() throws InterruptedException {
		GameRun.waitFor(() -> ask("call isLoggedIn").equals("= true"), 240);
		ask("call launchDashboard");
		commands.println("wait 3000");
		commands.println("follow garbevan://match/set_type?type=internet");
	}

	/** The player quits the game. */
	@Override
	public void close() {
		commands.println("quit");
		device.destroy();
	}
}
