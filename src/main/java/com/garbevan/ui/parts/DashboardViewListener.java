package com.garbevan.ui.parts;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Page events of a DashboardView, handed on from its WebViewClient.
 */
public interface DashboardViewListener {
	void onPageStarted(WebView wv, String url, Bitmap icon);
	void onPageFinished(WebView wv, String url);
	void shouldOverrideUrlLoading(WebView wv, String url);
}
