package com.garbevan.api.util;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Reuses fixed-size byte arrays for packets and decoding. Every array is large enough for one UDP
 * datagram as AsyncUdpSocket receives it.
 */
public class ByteArrayPool {

	private static final int ARRAY_SIZE = 9216;
	private static final ArrayDeque<byte[]> pool = new ArrayDeque<byte[]>();

	public static synchronized byte[] getByteArray() {
		byte[] b = pool.poll();
		return (b != null) ? b : new byte[ARRAY_SIZE];
	}

	public static synchronized void putByteArray(byte[] b) {
		pool.push(b);
	}

	/**
	 * Wraps the whole array, big-endian, position 0.
	 */
	public static ByteBuffer getByteBuffer(byte[] b) {
		return ByteBuffer.wrap(b);
	}

	/**
	 * Wraps the first length bytes of the array.
	 */
	public static ByteBuffer getByteBuffer(byte[] b, int length) {
		return ByteBuffer.wrap(b, 0, length);
	}
}
