/*
 * Serializes sync state in this layout: a 4-byte state code, an 8-byte start time, then the member
 * string bytes to the end. unpack reads the same layout back and decodes every byte left before
 * length as a UTF-8 member string.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class SyncData {

	public SyncState state;
	public double startTime;
	public String members;

	int pack(byte[] buffer) {
		ByteBuffer buff = ByteArrayPool.getByteBuffer(buffer);
		buff.putInt(state.getValue());
		buff.putDouble(startTime);
		buff.put(members.getBytes());
		// The byte count written, which the receiver's unpack needs as its length.
		return buff.position();
	}
	public void unpack(byte[] data, int length) {
		ByteBuffer buff = ByteArrayPool.getByteBuffer(data, length);
		this.state = SyncState.valueOf(buff.getInt());
		this.startTime = buff.getDouble();
		byte[] memberData = new byte[buff.limit() - buff.position()];
		buff.get(memberData);
		try {
			this.members = new String(memberData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			PNLog.e(e);
		}
	}

	public enum SyncState {
		ACK(1),
		RESPONSE(2),
		DONE(3);

		SyncState(int val) {
			value = val;
		}

		int getValue() {
			return value;
		}
		int value;

		/**
		 * Linear search over the codes; an unknown code yields null rather than an exception,
		 * which leaves state null after unpack.
		 */
		public static SyncState valueOf(int state) {
			for (SyncState s : SyncState.values()) {
				if (s.getValue() == state) {
					return s;
				}
			}
			return null;
		}
	}

}
