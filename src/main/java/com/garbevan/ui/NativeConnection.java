/*
 * Entry point for native requests from the web UI: a URL with the "garbevan" scheme becomes a
 * NativeRequest that runs at once. A static list tracks pending requests so they can be cancelled
 * together.
 */
package com.garbevan.ui;

import android.net.Uri;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.DashboardView;

import java.util.ArrayList;
import java.util.List;

public class NativeConnection {

	public static final String GarbevanProtocol = "garbevan://";

	public static final String GARBEVAN_PROTOCOL_SCHEME = "garbevan";

	/**
	 * Static and shared by every caller; filled by pushRequest and emptied by pullRequest or
	 * cancelAllRequests.
	 */
	public static List<NativeRequest> pendingRequests = new ArrayList<NativeRequest>();

	public static boolean isNativeRequest(String url) {
		return url.startsWith(GarbevanProtocol);
	}

	public static boolean nativeActionWithWebView(String url, NativeRequestController controller, DashboardView view) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals(GARBEVAN_PROTOCOL_SCHEME)) {
			NativeRequest request = new NativeRequest(uri.toString(), controller, view);
			request.run();
			return true;
		} else {
			PNLog.i(LogFilter.WEBUI_REQUEST, "Not supported URL : " + uri);
		}
		return false;
	}

	public static void pushRequest(NativeRequest request) {
		pendingRequests.add(request);
	}

	public static void pullRequest(NativeRequest request) {
		pendingRequests.remove(request);
	}

	public static void cancelAllRequests() {
		// Each request is cancelled before the list is cleared; cancel must not remove items from
		// this list during the loop.
		for (NativeRequest request : pendingRequests) {
			request.cancel();
		}
		pendingRequests.clear();
	}

	public static void destroyAllRequests() {
		cancelAllRequests();

		GarbevanController garbevan = GarbevanController.getInstance();
		// The controller and UDP listeners are cleared only when a controller exists.
		if (garbevan != null) {
			garbevan.setRoomUpdateListener(null);
			UDPController.getInstance().setPairingListener(null);
		}
	}

}
