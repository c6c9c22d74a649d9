package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothAdapter;

/**
 * Access to this device's Bluetooth adapter.
 */
public class BluetoothController {

	/**
	 * @return null when the device has no Bluetooth
	 */
	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * This device's Bluetooth address, the key peers know it by.
	 */
	public static String getDeviceAddress() {
		return getBluetoothAdapter().getAddress();
	}

}
