/*
 * Wraps a native datagram socket so that sending and receiving run on worker threads instead of
 * the caller's. send() queues a UDPPacket for the sender worker, which transmits it and returns
 * its buffer to ByteArrayPool. The reader worker blocks on receive and queues a pooled copy of
 * each datagram for the callback worker. The callback worker passes it to the listener and then
 * recycles the buffer. An IOException on receive stops all workers and closes the socket.
 */
package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.api.jni.NativeSocket;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncUdpSocket implements PacketEventListener {

	private NativeSocket nativeSocket = new NativeSocket();
	
	private CallbackRunnable callback;
	private ReaderRunnable reader;
	private SenderRunnable sender;

	private AsyncUdpSocketListener asyncUdpSocketListener;

	private ExecutorService exec;

	public AsyncUdpSocket(AsyncUdpSocketListener asyncUdpSocketListener) {
		
		// A failed open is only logged; the workers are started either way.
		if (nativeSocket.openDatagramSocket()) {
			PNLog.d(LogFilter.UDP, "Native socket is opened.");
		} else {
			PNLog.e("Can't open native socket.");
		}
		
		this.asyncUdpSocketListener = asyncUdpSocketListener;
		callback = new CallbackRunnable(this);
		reader = new ReaderRunnable(this);
		sender = new SenderRunnable(this);

		exec = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				// NORM_PRIORITY + 5 equals Thread.MAX_PRIORITY (10); daemon threads do not keep
				// the JVM alive.
				t.setPriority(Thread.NORM_PRIORITY + 5);
				return t;
			}
		});
		exec.execute(callback);
		exec.execute(reader);
		exec.execute(sender);
		// Only stops new submissions; the three workers keep running until shutdownNow()
		// interrupts them.
		exec.shutdown();
	}

    public int getBoundPort () {
    	return nativeSocket.getBoundPort();
    }

	/**
	 * Runs on the reader thread. shutdownNow() interrupts all three workers, which ends the queue
	 * loops of the sender and callback threads; the native socket is closed before the listener
	 * is told.
	 */
	public void handleIOException(IOException e) {
		exec.shutdownNow();
		nativeSocket.close();
		PNLog.e("AsyncUdpSocket shut down due to I/O excpetions."
				+ e.getLocalizedMessage());
		asyncUdpSocketListener.onFaild(e, this);
	}

	public void send(String message, InetAddress toHost, int toPort, int ttl) {
		// Encodes with the platform default charset.
		byte[] bytearray = message.getBytes();
		send(new UDPPacket(toHost, toPort, bytearray, 0, bytearray.length, ttl));
	}

	public void send(UDPPacket pack) {
		// Returns at once; the packet is sent later on the sender thread, which owns its buffer
		// from then on.
		sender.addToQueue(pack);
	}

    public void sendDummyForBind (String ip, int port) {
		try {
			// Sent on the calling thread, bypassing the sender queue, with a TTL of 1; an
			// unresolvable host is only logged.
			DatagramPacket packet = new DatagramPacket("{}".getBytes(), 2, InetAddress.getByName(ip), port);
			int result = nativeSocket.sendto(packet, 1);
	        if (result == -1)
	        	PNLog.w("Failed Native.SendTo(). Error " + nativeSocket.getErrno() + ":" + nativeSocket.getErrorString() + " " +packet.toString());
		} catch (UnknownHostException e) {
			PNLog.e(e);
		}
    }

	/*-----------------------------------------------------------------*/
	/*                  以下、サービススレッド                         */
	/*-----------------------------------------------------------------*/

	private class SenderRunnable extends PacketHandlerRunnable {

		public SenderRunnable(PacketEventListener lsnr) {
			super(lsnr);
		}
		public void handlePacket(UDPPacket pack) {
			int result = nativeSocket.sendto(pack.toDatagramPacket(), pack.ttl);
		    // The buffer returns to the pool whether or not the send succeeded.
		    ByteArrayPool.putByteArray(pack.data);
	        if (result == -1)
	        	PNLog.w("Failed Native.SendTo(). Error " + nativeSocket.getErrno() + ":" + nativeSocket.getErrorString() + ". " + pack.toString());
		}
	}

	private class ReaderRunnable implements Runnable {
		
		private PacketEventListener listener;

		public ReaderRunnable(PacketEventListener lsnr) {
			listener = lsnr;
		}

		public void run() {
			int bufferSize = 9216;
			// One buffer serves every receive; generateFromDatagramPacket copies each datagram out
			// before the next recvfrom overwrites it.
			byte[] b = new byte[bufferSize];
			DatagramPacket packet = new DatagramPacket(b, b.length);
			while (true) {
				try {
					int result = nativeSocket.recvfrom(packet);
					// A failed receive leaves the buffer as it was, so nothing is handed on.
					if (result != -1)
						callback.addToQueue(UDPPacket.generateFromDatagramPacket(packet));
			        else
			        	PNLog.w("Failed Native.RecvFrom(). Error " + nativeSocket.getErrno() + ":" + nativeSocket.getErrorString() + ". " + packet.toString());
				} catch (IOException e) {
					listener.handleIOException(e);
					return;
				}
			}
		}
	}

	private class CallbackRunnable extends PacketHandlerRunnable {
		
		public CallbackRunnable(PacketEventListener lsnr) {
			super(lsnr);
		}

		public void handlePacket(UDPPacket pac) {
			// The buffer is recycled as soon as onReceive returns, so a listener that keeps
			// pac.data must copy it first.
			asyncUdpSocketListener.onReceive(pac, AsyncUdpSocket.this);
		    ByteArrayPool.putByteArray(pac.data);
		}
	}
}
