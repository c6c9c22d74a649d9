package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the handler's thread: at once when already there, otherwise posted.
 */
public class InvokeKnock {

	public static void call(Handler handler, Runnable runnable) {
		if (handler.getLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}
}
