/*
 * Runs blocking Bluetooth connection work off the caller's thread and hands each resulting socket
 * to a listener, which runs on that worker thread. The shared instance holds at most one accept
 * thread, and startAccept and stopAccept are synchronized on it. Starting an accept first cancels
 * the previous one, then opens a new server socket. ConnectThread is not started here: callers
 * create and start it, and each run ends in one call to onSuccess or onFailure.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens RFCOMM connections on their own threads: ConnectThread connects to a device's
 * NearbyManager.myUUID service, and a single accept thread takes incoming connections until
 * stopAccept.
 */
public class ConnectionTasks {

	private static final String SERVICE_NAME = "NearbyMatch";

	private static ConnectionTasks instance = new ConnectionTasks();

	public interface ConnectThreadListener {
		public void onSuccess(BluetoothSocket bluetoothSocket);
		public void onFailure();
	}

	public interface AcceptThreadListener {
		public void onAccepted(BluetoothSocket bluetoothSocket);
	}

	private AcceptThread acceptThread = null;

	public static synchronized ConnectionTasks getInstance() {
		return instance;
	}

	/**
	 * Listens for connections to uuid, replacing any accept already running.
	 */
	public synchronized void startAccept(UUID uuid, AcceptThreadListener listener) throws IOException {
		// Cancelling closes the old server socket, so that thread's accept() throws and it exits
		// instead of accepting alongside the new one.
		stopAccept();
		// If listening throws, acceptThread is already null from the stop above, so no accept is
		// left running.
		BluetoothServerSocket serverSocket = BluetoothController.getBluetoothAdapter().listenUsingRfcommWithServiceRecord(SERVICE_NAME, uuid);
		acceptThread = new AcceptThread(serverSocket, listener);
		acceptThread.start();
	}

	public synchronized void stopAccept() {
		if (acceptThread != null) {
			// This only closes the socket. The thread ends on its own once accept() throws, so it
			// may still be running briefly after this returns.
			acceptThread.cancel();
			acceptThread = null;
		}
	}

	/**
	 * Connects once; the listener is called on this thread.
	 */
	public class ConnectThread extends Thread {

		private BluetoothDevice device;
		private ConnectThreadListener listener;

		public ConnectThread(BluetoothDevice device, ConnectThreadListener listener) {
			this.device = device;
			this.listener = listener;
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			try {
				socket = device.createRfcommSocketToServiceRecord(NearbyManager.myUUID);
				socket.connect();
			} catch (IOException e) {
				PNLog.w("Failed to connect to " + device.getAddress() + ". " + e.getMessage());
				// The socket is still null when creating it threw, so only a created socket is
				// closed.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException closeException) {
						PNLog.w(closeException.getMessage());
					}
				}
				listener.onFailure();
				return;
			}
			PNLog.d(LogFilter.BLUETOOTH, "Connected to " + device.getAddress());
			listener.onSuccess(socket);
		}
	}

	/**
	 * Accepts until cancel() closes the server socket.
	 */
	private class AcceptThread extends Thread {

		private BluetoothServerSocket serverSocket;
		private AcceptThreadListener listener;

		public AcceptThread(BluetoothServerSocket serverSocket, AcceptThreadListener listener) {
			this.serverSocket = serverSocket;
			this.listener = listener;
		}

		@Override
		public void run() {
			while (true) {
				BluetoothSocket socket;
				try {
					// Closing the server socket makes this throw, which is the only way the loop
					// ends.
					socket = serverSocket.accept();
				} catch (IOException e) {
					PNLog.d(LogFilter.BLUETOOTH, "Accept ended. " + e.getMessage());
					return;
				}
				// Runs on the accept thread, and accept() is not called again until it returns, so
				// a slow listener delays the next connection.
				listener.onAccepted(socket);
			}
		}

		public void cancel() {
			try {
				serverSocket.close();
			} catch (IOException e) {
				PNLog.w(e.getMessage());
			}
		}
	}

}
