package device;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the web view's engine, which can't be had here: it renders no page and runs no script.
 * Loading a page enters it in the history, reads its title from a file: URL, and calls the client's
 * onPageStarted and onPageFinished on the main looper, as the engine would. A javascript: URL, which the
 * page would run, is printed and kept in script; the page stays. The device's follow command plays the
 * page's part.
 */
@Implements(WebView.class)
public class ScriptlessWebView extends ShadowWebView {
	@RealObject private WebView web;
	public String title, script;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		if (url.startsWith("javascript:")) {
			script = url.substring("javascript:".length());
			System.out.println("script " + script);
			return;
		}
		pushEntryToHistory(url);
		super.loadUrl(url);
		try {
			String page = new String(Files.readAllBytes(Paths.get(url.replaceFirst("^file://", "").split("[?#]")[0])));
			title = page.replaceFirst("(?s).*<title>(.*?)</title>.*", "$1");
		} catch (Exception e) {
			title = "(no page: " + e + ")";
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			getWebViewClient().onPageStarted(web, url, null);
			getWebViewClient().onPageFinished(web, url);
		});
	}
}
