package com.garbevan.api.util;

import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * The current UTC wall-clock time as a Date in the device's time zone, so it compares with
	 * server times (UTC) that are parsed in the default time zone, as Splash does.
	 */
	public static Date getUTC() {
		long now = System.currentTimeMillis();
		return new Date(now - TimeZone.getDefault().getOffset(now));
	}
}
