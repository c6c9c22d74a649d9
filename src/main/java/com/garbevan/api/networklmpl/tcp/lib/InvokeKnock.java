package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a callback on the handler's thread and returns once it has run: at once when already there,
 * otherwise posted and waited for. The socket reader relies on the wait: it hands over its buffer
 * uncopied and drops its socket right after its last call.
 */
public class InvokeKnock {

	public static void call(Handler handler, final Runnable runnable) {
		if (handler.getLooper() == Looper.myLooper()) {
			runnable.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		boolean interrupted = false;
		if (handler.post(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} finally {
					done.countDown();
				}
			}
		})) {
			// A stop interrupts the reader while it waits here; the wait goes on regardless.
			while (done.getCount() > 0) {
				try {
					done.await();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
