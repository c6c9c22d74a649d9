/*
 * Exposes two string values from the native library "misc", which the static block loads the first
 * time the class is used.
 */
package com.lannetro.lightbike2;

public class Native {

	public static native String getValue();

	public static native String getValue2();

	static {
		System.loadLibrary("misc");
	}

}
