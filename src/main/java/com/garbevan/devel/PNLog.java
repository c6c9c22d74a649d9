package com.garbevan.devel;

import android.util.Log;

/**
 * SDK logging through android.util.Log. Debug and info lines are written only when their
 * LogFilter is enabled, warnings and errors when WARNING and ERROR are. Each line starts with the
 * calling class and method.
 */
public class PNLog {
	private static final String TAG = "Garbevan";

	public static void d(LogFilter filter, String message) {
		if (filter.IsEnabled()) {
			Log.d(TAG, format(filter, message));
		}
	}

	public static void i(LogFilter filter, String message) {
		if (filter.IsEnabled()) {
			Log.i(TAG, format(filter, message));
		}
	}

	public static void w(String message) {
		if (LogFilter.WARNING.IsEnabled()) {
			Log.w(TAG, format(LogFilter.WARNING, message));
		}
	}

	public static void e(String message) {
		if (LogFilter.ERROR.IsEnabled()) {
			Log.e(TAG, format(LogFilter.ERROR, message));
		}
	}

	public static void e(Throwable e) {
		if (LogFilter.ERROR.IsEnabled()) {
			Log.e(TAG, format(LogFilter.ERROR, String.valueOf(e)), e);
		}
	}

	/**
	 * For example "[SESSION] GarbevanCore.requestCreateSession: Start". The caller is the frame
	 * two below this one, behind the public method that called here.
	 */
	private static String format(LogFilter filter, String message) {
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String className = caller.getClassName();
		return "[" + filter + "] " + className.substring(className.lastIndexOf('.') + 1) + "."
				+ caller.getMethodName() + ": " + message;
	}
}
