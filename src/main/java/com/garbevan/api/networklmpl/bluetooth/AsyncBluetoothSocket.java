package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps a connected BluetoothSocket. A reader thread hands each whole packet to the listener; a
 * single writer thread sends packets in the order send() was called, so callers never block.
 */
public class AsyncBluetoothSocket {

	private BluetoothSocket socket;
	private AsyncBluetoothSocketListener listener;
	private ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile boolean closed = false;

	public AsyncBluetoothSocket(BluetoothSocket socket, AsyncBluetoothSocketListener listener) {
		this.socket = socket;
		this.listener = listener;
		Thread reader = new Thread(new ReaderRunnable());
		reader.setDaemon(true);
		reader.start();
	}

	public AsyncBluetoothSocketListener getAsyncBluetoothSocketListener() {
		return listener;
	}

	public boolean connected() {
		return !closed && socket.isConnected();
	}

	/**
	 * Queues the packet. After close() it is dropped.
	 */
	public synchronized void send(final BluetoothPacket packet) {
		if (closed) {
			PNLog.w("Socket is closed. " + packet.getPacketType() + " isn't sent.");
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					packet.writeTo(new DataOutputStream(socket.getOutputStream()));
					PNLog.d(LogFilter.LOCAL_PACKET, "Sent " + packet.getPacketType());
				} catch (IOException e) {
					// A broken link also ends the reader, which reports it.
					PNLog.w("Failed to send " + packet.getPacketType() + ". " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Packets already queued are written before the socket closes. Closing reports no failure.
	 */
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket.close();
				} catch (IOException e) {
					PNLog.w("Failed to close socket. " + e.getMessage());
				}
			}
		});
		writer.shutdown();
	}

	private class ReaderRunnable implements Runnable {
		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					listener.onReceive(BluetoothPacket.readFrom(in));
				}
			} catch (IOException e) {
				if (!closed) {
					listener.onFailure(e, AsyncBluetoothSocket.this);
				}
			}
		}
	}

}
