package device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.InternalSettings;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import gameserver.Tls;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in device: a phone for the game, run under Robolectric. It launches the manifest's launcher
 * activity, keeps the main looper running on real time, starts and finishes the activities the game
 * asks for, and plays the callers' part (Unity's scripts, game code) from commands typed on stdin:
 *
 *   call METHOD [ARGS...]          a public method of the front game activity (as Unity calls it)
 *   static CLASS METHOD [ARGS...]  a public static method of an SDK class (as game code calls it)
 *   screen                         the text and ids of the front screen's views (and of windows the game
 *                                  added, such as a notification), a web view's URL and page title,
 *                                  dimmed images
 *   follow URL                     the web page going to URL (relative to its own), by link or script,
 *                                  as the page would: garbevan:// requests reach the native code
 *   tap ID                         a click on the view with that id, in the front screen's showing dialog
 *                                  or the screen
 *   notifications | open ID        the posted notifications; opening one sends its intent
 *   png FILE                       a PNG of the front screen
 *   back (the back key) | wait MS | quit
 *
 * Arguments: numbers, true/false, null, text, hex for byte[], an enum constant's name, anything for an
 * Activity (the front one); a listener argument gets a stand-in that
 * prints each callback. The server is set by -Dserver (host of the stand-in game server, 127.0.0.2).
 * Alarms fire when they are due.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScriptlessWebView.class)
public class Device {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private long clock = System.currentTimeMillis();

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String host = System.getProperty("server", "127.0.0.2");
		InternalSettings.mEndpointBase = "http://" + host + ":" + System.getProperty("port", "8080") + "/api";
		InternalSettings.mPrimaryHost = host;
		Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), Tls.hosts(host));
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) lines.add(line);
			} catch (Exception ignored) {
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();

		// Robolectric's player schedules a looping track's next pass twice at each end, so its events
		// double each pass until the looper never runs dry: every track here is longer than a session.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		ShadowChoreographer.setPaused(true); // animations take real time, so a notification stays to be seen
		// A phone has its runtime loaded when a game starts; Robolectric loads classes at first use,
		// seconds that would count against the game's timers (a splash shows only within 10 s of start).
		Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
		new SyncHttpClient().get(InternalSettings.mEndpointBase, new AsyncHttpResponseHandler());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(launch);
		while (true) {
			String line = lines.poll(5, TimeUnit.MILLISECONDS);
			tick();
			if (line == null || line.trim().isEmpty()) continue;
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].equals("quit")) break;
				run(words);
			} catch (Throwable t) {
				System.out.println("! " + (t.getCause() != null ? t.getCause() : t));
			}
			System.out.flush();
		}
		while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
	}

	private void run(String[] words) throws Exception {
		switch (words[0]) {
		case "call":
			print(invoke(front().getClass(), front(), words[1], Arrays.copyOfRange(words, 2, words.length)));
			break;
		case "static":
			print(invoke(Class.forName(words[1]), null, words[2], Arrays.copyOfRange(words, 3, words.length)));
			break;
		case "screen":
			System.out.println("screen " + front().getClass().getName());
			dump(front().getWindow().getDecorView(), "  ");
			Dialog dialog = frontDialog();
			if (dialog != null) dump(dialog.getWindow().getDecorView(), "  dialog ");
			for (View window : ((ShadowWindowManagerImpl) Shadow.extract(front().getWindowManager())).getViews()) {
				if (window != front().getWindow().getDecorView() && (dialog == null || window != dialog.getWindow().getDecorView())) dump(window, "  window ");
			}
			break;
		case "tap":
			Dialog shown = frontDialog();
			View top = (shown != null ? shown.getWindow() : front().getWindow()).getDecorView();
			top.findViewById(top.getResources().getIdentifier(words[1], "id", top.getContext().getPackageName())).performClick();
			break;
		case "notifications":
			for (StatusBarNotification posted : notifications().getActiveNotifications()) {
				System.out.println("notification " + posted.getId() + " \"" + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
						+ "\" \"" + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			}
			break;
		case "open":
			notifications().getNotification(Integer.parseInt(words[1])).contentIntent.send();
			break;
		case "png":
			View root = front().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(words[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote " + words[1]);
			break;
		case "follow":
			WebView web = webView(front().getWindow().getDecorView());
			String url = words[1].contains(":") ? words[1] : web.getUrl().replaceFirst("[^/]*$", "") + words[1];
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
			break;
		case "back":
			front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "wait":
			long until = System.currentTimeMillis() + Long.parseLong(words[1]);
			while (System.currentTimeMillis() < until) {
				Thread.sleep(20);
				tick();
			}
			break;
		default:
			System.out.println("! unknown command " + words[0]);
		}
	}

	/** Runs the main looper on real time, then starts what was started and drops what finished. */
	private void tick() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= now) alarms.fireAlarm(alarm);
		}
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() != null) {
				stack.peek().pause();
				start(next.intent).get().getIntent().putExtra("device.requestCode", next.requestCode);
			} else {
				System.out.println("intent " + next.intent);
			}
		}
		while (stack.size() > 1 && front().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			ShadowActivity finished = shadowOf(done.get());
			int requestCode = done.get().getIntent().getIntExtra("device.requestCode", -1);
			done.pause().stop().destroy();
			if (requestCode >= 0) {
				shadowOf(front()).receiveResult(done.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
			}
			stack.peek().restart().resume();
		}
	}

	private ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			stack.push(controller);
			System.out.println("started " + type.getName());
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Activity front() {
		return stack.peek().get();
	}

	/** The latest showing dialog of the front screen, or null: a dialog of a screen behind it is not seen. */
	private Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context context = shown.get(i).getContext();
			while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
			if (context == front() && shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private Object invoke(Class<?> type, Object target, String name, String[] args) throws Exception {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) values[i] = convert(types[i], args[i]);
				return method.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " arguments");
	}

	private Object convert(Class<?> type, String text) {
		if (text.equals("null")) return null;
		if (Activity.class.isAssignableFrom(type)) return front();
		if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), text);
		if (type == int.class || type == Integer.class) return Integer.parseInt(text);
		if (type == long.class || type == Long.class) return Long.parseLong(text);
		if (type == float.class || type == Float.class) return Float.parseFloat(text);
		if (type == double.class || type == Double.class) return Double.parseDouble(text);
		if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
		if (type == byte[].class) return hexToBytes(text);
		if (type.isInterface()) {
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, values) -> {
				if (method.getDeclaringClass() == Object.class) return method.invoke(text, values);
				System.out.println("callback " + type.getSimpleName() + "." + method.getName()
						+ (values == null ? "()" : Arrays.deepToString(values)));
				return null;
			});
		}
		return text;
	}

	private static void print(Object value) {
		if (value instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) value) hex.append(String.format("%02x", b));
			value = hex;
		}
		System.out.println("= " + value);
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static WebView webView(View view) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = webView(((ViewGroup) view).getChildAt(i));
			if (web != null) return web;
		}
		return view instanceof WebView ? (WebView) view : null;
	}

	private static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String url = view instanceof WebView ? " url=" + ((WebView) view).getUrl() + " title=" + ((ScriptlessWebView) Shadow.extract(view)).title : "";
		String dimmed = view instanceof ImageView && ((ImageView) view).getImageAlpha() < 255 ? " dimmed" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + url + dimmed);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
