/*
 * Packet queue with one consumer: producers call addToQueue from any thread, and run() drains the
 * queue in batches. It calls handlePacket for each packet in arrival order, outside the lock.
 */
package com.garbevan.api.networklmpl.udp.lib;

import java.util.LinkedList;

public abstract class PacketHandlerRunnable implements Runnable {

	private LinkedList<UDPPacket> queue;
	protected PacketEventListener listener;

	public PacketHandlerRunnable(PacketEventListener lsnr) {
		queue = new LinkedList<UDPPacket>();
		listener = lsnr;
	}
	
	public final void addToQueue(UDPPacket pack) {
		synchronized (queue) {
			try {
				if (pack != null && queue != null) {
					queue.add(pack);
				}
			} finally {
				// Wakes a waiting run() loop even when a null packet was dropped.
				queue.notifyAll();
			}
		}
	}

	public void run() {
		while (true) {
			if (Thread.interrupted()) {
				break;
			}
			LinkedList<UDPPacket> copy = null;
			synchronized (queue) {
				try {
					// キューが0の間は waitする
					while (queue.size() == 0) {
						queue.wait();
					}
					// Taking a snapshot and clearing the queue lets handlePacket run without
					// holding the lock, so producers are not blocked while packets are handled.
					copy = (LinkedList<UDPPacket>) queue.clone();
					queue.clear();
				} catch (InterruptedException e) {
					// 割り込み状態を戻し、次のループで終了させる
					Thread.currentThread().interrupt();
				} finally {
					queue.notifyAll();
				}
			}

			while (copy != null && copy.size() > 0) {
				UDPPacket pack = copy.removeFirst();
				handlePacket(pack);
			}
			if (copy != null) {
				copy.clear();
				copy = null;
			}
		}
	}
	
	public abstract void handlePacket(UDPPacket pack);

}
