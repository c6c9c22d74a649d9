/*
 * Provides ordered, acknowledged delivery of data packets to one peer over a UDPConnection. send()
 * numbers each data packet, records it in sentPackets and schedules a resend timer on a worker
 * thread shared by all instances. The sender runnable packs as many queued packets as fit into one
 * datagram. recv() answers every incoming data packet with an ack, buffers early arrivals in a
 * priority queue and passes them to the listener in sequence order. An incoming ack removes the
 * packet from sentPackets and updates the smoothed round-trip estimate behind rto. startLoop must
 * supply a connection before anything is sent, and stopLoop halts both sending and resends.
 */
package com.garbevan.api.networklmpl.udp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.garbevan.InternetMatchPeer;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReliableConnector  {

	/**
	 * One looper thread, started once when the class loads, runs every instance's resend timers
	 * and datagram sends.
	 */
	static HandlerThread handlerThread;

	static {
		handlerThread = new HandlerThread(ReliableConnector.class.getName(), -1);
		handlerThread.start();
	}

	public ReliableConnectorListener listener;
	static final int SENDLOOPDELAY = 70;

	ConcurrentLinkedQueue<P2PPacket> sendQueue;
	ConcurrentLinkedQueue<P2PPacket> readQueue;
	ConcurrentHashMap<Integer, P2PPacket> sentPackets;
	PriorityQueue<P2PPacket> readPackets;
	Handler workerThreadHandler;
	Handler mainHandler;
	int sendSequenceCounter;
	int readSequenceCounter;
	long rto = 200;
	long rtt = 200;
	long srtt;
	long rttvar;

	InternetMatchPeer peer;

	UDPConnection connection;
	boolean mIsAlive;
	boolean isConnecting;
	double packetTimeStamp;

	double icmpRtt;

	@SuppressLint("HandlerLeak")
	public ReliableConnector(InternetMatchPeer p) {
		this.peer = p;
		sendQueue = new ConcurrentLinkedQueue<P2PPacket>();
		readQueue = new ConcurrentLinkedQueue<P2PPacket>();
		sentPackets = new ConcurrentHashMap<Integer, P2PPacket>();
		// Ascending sequence order, so peek() always returns the lowest buffered sequence.
		readPackets = new PriorityQueue<P2PPacket>(16, new Comparator<P2PPacket>(){
			public int compare(P2PPacket lhs, P2PPacket rhs) {
				return lhs.sequence - rhs.sequence;
			}
		});

		mainHandler =  new Handler(Looper.getMainLooper());

		workerThreadHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Retransmission timer: resend while the packet is still unacknowledged
				if (checkLoop() && msg.obj instanceof P2PPacket) {
					P2PPacket p = (P2PPacket)msg.obj;
					if (sentPackets.containsKey(p.sequence)) {
						// Exponential backoff: the delay doubles with each earlier resend. For
						// example, rto 150 with resendCount 2 gives 600; a product below 200 is
						// raised to the 200 ms floor.
						long newrto = (1L << p.resendCount) * rto;
						long minrto = 200;
						p.rto = Math.max(newrto, minrto);
						p.resendCount++;
						sendQueue.add(p);
						if (LogFilter.UDP.IsEnabled()) {
							PNLog.i(LogFilter.UDP, "Resend packet."+"("+p.sequence+")");
						}
						// A fresh timer is armed for the same packet, so resends continue until an
						// ack removes it from sentPackets.
						msg = this.obtainMessage(0, p);
						// The delay counts from this resend, so the timer fires p.rto after it.
						sendMessageDelayed(msg, p.rto);

						// Flushes the queue at once on this thread instead of waiting for another
						// post of sender.
						sender.run();
					} else {
						// An ack has already removed the packet, so its timer chain ends here.
						p.recycle();
					}

				}
			}
		};

	}

	public void startLoop(UDPConnection c) {
		mIsAlive = true;
		this.connection = c;
		workerThreadHandler.postDelayed(sender, 0);
	}

	@Override
	protected void finalize()  {
		stopLoop();
	}

	public void stopLoop() {
		mIsAlive = false;
	}

	boolean checkLoop() {
		return mIsAlive;
	}

	Runnable sender = new Runnable() {

		public void run() {
			// A run with nothing queued, or after stopLoop, sends no datagram.
			if (!mIsAlive || sendQueue.isEmpty()) {
				return;
			}
			UDPPacket udp = new UDPPacket();
			udp.ipv4 = peer.getAddress();
			udp.port = peer.getUdpPort();

			// Pack as many queued packets as fit into one datagram
			ByteBuffer buff = ByteArrayPool.getByteBuffer(udp.data);
			P2PPacket p;
			while ((p = sendQueue.peek()) != null) {
				// pack returns false when the packet does not fit in the space left; it stays at
				// the head of the queue for a later run of sender.
				if (!p.pack(buff)) {
					break;
				}
				sendQueue.poll();
			}
			udp.length = buff.position();
			if (LogFilter.UDP.IsEnabled()) {
				PNLog.i(LogFilter.UDP, "Send to "+ peer.getAddress() + ":" + peer.getUdpPort());
				PNLog.i(LogFilter.UDP, "Connection instance is " + connection);
			}
			connection.sendUDPPacket(udp);
		}
	};

	public void send(P2PPacket pk) {
		int type = P2PPacket.getFlag(pk.theFlag, 0);
		Message msg;
		switch (type) {
		case P2PPacket.dataAck:
			sendQueue.add(pk);
			break;
		case P2PPacket.dataData:
			// Only data packets get a sequence and a resend timer; acks and heartbeats are queued
			// once and never resent. The first timer uses the packet's own rto, not the
			// connector's estimate.
			pk.sequence = sendSequenceCounter++;
			pk.timestamp = SystemClock.elapsedRealtime();
			sentPackets.put(pk.sequence, pk);
			sendQueue.add(pk);
			msg = workerThreadHandler.obtainMessage(0, pk);
			workerThreadHandler.sendMessageDelayed(msg, pk.rto);
			break;
		case P2PPacket.dataHeartbeat:
			sendQueue.add(pk);
			break;
		default:
			break;
		}
		// Posted for every type, so the worker thread flushes whatever is queued.
		workerThreadHandler.post(sender);

	}

	public void recv(int type, P2PPacket packet, InternetMatchPeer peer) {

		PNLog.i(LogFilter.UDP, "ReliableConnector recv");

		switch (type) {
		case P2PPacket.dataData:
		{
			PNLog.i(LogFilter.UDP, "ReliableConnector recv P2PPacket.kData:");

			// The ack echoes the sequence, with the type bits switched to dataAck and an empty
			// payload. It is sent even for duplicates, so a peer whose earlier ack was lost stops
			// resending.
			P2PPacket newPacket = new P2PPacket();
			newPacket.sequence = packet.sequence;
			newPacket.theFlag = P2PPacket.setFlag(packet.theFlag, P2PPacket.dataAck, 0);
			newPacket.setData(new byte[0]);
			send(newPacket);

			// Sequences below readSequenceCounter were already delivered and are dropped after
			// acking.
			if (packet.sequence < readSequenceCounter) {
				if (LogFilter.UDP.IsEnabled()) {
					PNLog.i(LogFilter.UDP, "Already received packet SEQ("+packet.sequence+")");
				}
				break;
			}
			readPackets.add(packet);

			// Deliver buffered packets in sequence order
			P2PPacket e;
			// Example: with counter 5 and buffered 5, 6 and 8, packets 5 and 6 are delivered, the
			// loop stops at 8 and the counter ends at 7. A stale entry below the counter, such as
			// a duplicate buffered twice, is polled and discarded.
			while ((e = readPackets.peek()) != null) {
				if (e.sequence > readSequenceCounter) { break; }
				readPackets.poll();
				if (e.sequence == readSequenceCounter) {
					if (LogFilter.UDP.IsEnabled()) {
						PNLog.i(LogFilter.UDP, "ReliableConnector::recv(). Packet is Data. listener =" + listener + "  peer = " + peer + "  p = " + packet);
					}
					listener.onReceiveData(peer, e);
					readSequenceCounter++;
				}

			}
			break;
		}
		case P2PPacket.dataAck:
		{
			PNLog.i(LogFilter.UDP, "ReliableConnector recv P2PPacket.kAck:");
			P2PPacket deletePacket = sentPackets.get(packet.sequence);
			if (deletePacket != null) {
				if (LogFilter.UDP.IsEnabled()) {
					PNLog.i(LogFilter.UDP, "Received Ack."+"("+deletePacket.sequence+")");
				}
				long now = SystemClock.elapsedRealtime();
				long rtt = now - deletePacket.timestamp;
				// Smoothing: srtt keeps 3/4 of itself plus 1/4 of the sample, and rttvar moves 1/8
				// toward the gap measured before the update. Example from zero: a 100 ms sample
				// gives srtt 25, rttvar 12 and rto 25 + 48 = 73.
				long delta = srtt - rtt;
				srtt = (srtt * 3 + rtt) / 4;
				rttvar = rttvar + (Math.abs(delta) - rttvar) / 8;
				rto = srtt + 4 * rttvar;

				sentPackets.remove(packet.sequence);
			} else {
				if (LogFilter.UDP.IsEnabled()) {
					PNLog.i(LogFilter.UDP, "Already received Ack."+"("+packet.sequence+")");
				}

			}

			break;
		}
		default:
			break;
		}

	}

	public void setListener(ReliableConnectorListener l) {
		this.listener = l;
	}

	void setConnection(UDPConnection con) {
		this.connection = con;
	}

}
