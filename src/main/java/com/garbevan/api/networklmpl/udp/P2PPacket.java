/*
 * Packet unit for the peer link: a 12-byte header of sequence, flag word and payload length, then
 * the payload. pack writes one packet into a ByteBuffer, and a datagram may carry several, which
 * blockUnpack splits apart again. Payload arrays often come from ByteArrayPool; hasPooledArray
 * records ownership, so recycle and setData return only pooled arrays, and each only once.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.SystemClock;

import com.garbevan.api.util.ByteArrayPool;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

public class P2PPacket {
	/**
	 * The flag word holds one field per byte, each constant already shifted into place: method
	 * values 1 to 6 in byte 1, data values 1 to 5 in byte 0, command values 1 and 2 in byte 2, and
	 * delivery values 1 to 3 in byte 3.
	 */
	public static final int methodUser = 256;
	public static final int methodSync = 512;
	public static final int methodRematch = 768;
	public static final int methodHeartbeat = 1024;
	public static final int methodPairing = 1280;

	public static final int methodFin = 1536;

	public static final int dataData = 1;

	public static final int dataAck = 2;
	public static final int dataSyc = 3;
	public static final int dataFin = 4;
    public static final int dataHeartbeat = 5;



	public static final int commandSystem = 65536;
	public static final int commandUser = 131072;

	public static final int raw = 50331648;

	public static final int reliable = 16777216;
	public static final int unreliable = 33554432;

	public int sequence;
	public int theFlag;

	private byte[] data;
	private byte[] trimmedData;
	private int length;

	InetAddress address;
	int port;

	long timestamp;
	long rto = 200;

	public int resendCount;

	P2PPacket() {
		this.sequence = -1;
		this.theFlag = 0;
		timestamp = SystemClock.elapsedRealtime();
	}

    // flagは既にc番目のバイト位置にある値を渡す
    static int setFlag( int srcflag, int flag, int c ) {
        // Example: setFlag(f, methodSync, 1) clears bits 8 to 15 of f and ORs in 512, leaving the
        // other three bytes unchanged.
        srcflag &= ~(0xFF << c * 8);
        return srcflag | flag;
    }

    public static int getFlag( int flag, int c ) {
        // The byte stays in place, so the result compares directly with a constant: for a flag of
        // methodSync | dataAck, getFlag(flag, 1) is 512.
        return (flag & (0xFF << c*8));
    }

	int packLength() {
	    return 12 + this.length;
	}

	static boolean isBlock(byte[] b, int length) {
		ByteBuffer buff = ByteArrayPool.getByteBuffer(b);
		// Reads the first packet's length field at offset 8; if the datagram is longer than that
		// packet, for example 40 bytes behind a length of 20, it holds more packets.
		return (buff.getInt(8) + 12 < length);
	}

	boolean pack(ByteBuffer b) {
	    // When the packet does not fit, nothing is written and false is returned.
	    if ( b.remaining() >= packLength() ) {
			b.putInt( this.sequence );
			b.putInt( this.theFlag );
			b.putInt( this.length );
			b.put( this.data, 0, this.length );

			return true;
		} else {
			return false;
		}
	}

	public static void blockUnpack(byte[] b, int length, List<? super P2PPacket> resv) {
		ByteBuffer buff = ByteArrayPool.getByteBuffer(b,length);
		// Any earlier contents of resv are dropped.
		resv.clear();
		while ( buff.remaining() > 0 ) {
			P2PPacket p = new P2PPacket();
            // A truncated or malformed packet ends the split; packets read before it are kept and
            // its pooled array is returned.
            if ( !readPacket( buff, p ) ) {
                p.recycle();
                break;
            }
            resv.add(p);
		}
	}

	private static boolean readPacket(ByteBuffer buff, P2PPacket p) {
		// The pooled array is taken before validation, so a failed read still owns one and must be
		// recycled.
		p.data = ByteArrayPool.getByteArray();
		p.hasPooledArray = true;
		p.length = 0;
		if ( buff.remaining() < 12 ) {
			return false;
		}
		p.sequence = buff.getInt();
		p.theFlag = buff.getInt();
		int len = buff.getInt();
		// Rejects negative lengths, lengths above the pooled array's size, and lengths beyond the
		// bytes left.
		if ( len < 0 || len > p.data.length || len > buff.remaining() ) {
			return false;
		}
		p.length = len;
		buff.get( p.data, 0, len );
		return true;
	}

	static P2PPacket unpack(byte[] b, int length) {
		ByteBuffer buff = ByteArrayPool.getByteBuffer(b,length);
		P2PPacket p = new P2PPacket();
		// The result is ignored: on bad input the packet comes back with length 0 and whichever
		// header fields were read.
		readPacket( buff, p );
		return p;
	}

	private boolean hasPooledArray;

	public void setData(byte[] array){
		recycle();
		// The caller's array is kept as given and is never returned to the pool.
		data = array;
		length = array.length;
		trimmedData = null;
		hasPooledArray = false;
	}

	public void setData(SyncData syncData ) {
		recycle();
		data = ByteArrayPool.getByteArray();
		hasPooledArray = true;
		// The length is the value SyncData.pack returns for the pooled array.
		length = syncData.pack( data );
		trimmedData = null;
	}

	public byte[] getData(){
		return data;
	}

	public int getLength() {
		return length;
	}

	public byte[] getTrimmedData() {
		// The copy is cached. It is cleared by each setData and by recycle of a pooled array.
		if ( trimmedData == null ) {
			trimmedData = new byte[length];
			System.arraycopy(data,0,trimmedData,0,length);
		}
		return trimmedData;
	}

	public void recycle() {
		// Non-pooled arrays are left alone, and a second call does nothing.
		if ( hasPooledArray ) {
			ByteArrayPool.putByteArray(data);
			trimmedData = null;
			data = null;
			length = 0;
			hasPooledArray = false;
		}
	}
}
