package com.garbevan.api.networklmpl.bluetooth;

public interface AsyncBluetoothSocketListener {

	/**
	 * Called on the socket's reader thread with each whole packet received.
	 */
	public void onReceive(BluetoothPacket bluetoothPacket);

	/**
	 * Called once, on the reader thread, when reading fails on a socket that was not closed.
	 */
	public void onFailure(Exception e, AsyncBluetoothSocket asyncBluetoothSocket);

}
