package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garbevan.InternalSettings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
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
 *   screen                         the text and ids of the front screen's views, a web view's URL
 *   png FILE                       a PNG of the front screen
 *   open URL                       follow a link on the front screen's web page (garbevan:// goes to the native bridge)
 *   back | wait MS | quit
 *
 * Arguments: numbers, true/false, null, text, hex for byte[]; a listener argument gets a stand-in that
 * prints each callback. The server is set by -Dserver (host of the stand-in game server, 127.0.0.2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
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
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) dump(dialog.getWindow().getDecorView(), "  dialog ");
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
		case "back":
			front().onBackPressed();
			break;
		case "open":
			WebView web = webView(front().getWindow().getDecorView());
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, words[1])) web.loadUrl(words[1]);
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

	private Activity front() {
		return stack.peek().get();
	}

	private static Object invoke(Class<?> type, Object target, String name, String[] args) throws Exception {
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

	private static Object convert(Class<?> type, String text) {
		if (text.equals("null")) return null;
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
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String url = view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl() : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + url);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
