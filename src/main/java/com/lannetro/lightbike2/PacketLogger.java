/*
 * Decodes a little-endian binary game packet and writes its fields to the log. Every packet starts
 * with a header of one type byte, an int peer index and a float reserved time. Only some types
 * carry a body that is decoded after the header. Any read past the end of the data is caught in
 * printPacketInfo and logged as a truncated packet, so some fields may already have been logged.
 */
package com.lannetro.lightbike2;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketLogger {

	public static void printPacketInfo(byte[] data) {		
		ByteBuffer bb = ByteBuffer.wrap(data);
		// The order must be set, because ByteBuffer reads big-endian by default and the int and
		// float fields would come out wrong.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		try {
			printPacket(bb);
		} catch (BufferUnderflowException e) {
			Log.w("Packet", "[Packet] Truncated packet");
		}
	}

	private static void printPacket(ByteBuffer bb) {
		byte typeValue = bb.get();
		PacketType packetType = PacketType.valueOf(typeValue);
		int peerIndex = bb.getInt();
		float reservedTime = bb.getFloat();
		// The header is logged before the type check, so an unknown type still shows its peer
		// index and time.
		Log.i("Packet", "[Packet:" + packetType + "] PeerIndex:" + peerIndex + " ReservedTime:" + reservedTime);
		if (packetType == null) {
			Log.w("Packet", "[Packet] Unknown type:" + typeValue);
			return;
		}
		// Bodies are decoded only for EntryToHost, NotifyGameStart, PlayerDie and Follow; every
		// other type, SwitchAccount included, logs just the header.
		switch (packetType) {
		case EntryToHost:
			printPlayerInfo(bb);
			break;
		case NotifyGameStart: {
			printGameInfo(bb);
			// Player count follows the game mode and stage, e.g. 2 means two player records come
			// next.
			int length = bb.getInt();
			Log.i("Packet", "[PlayerConfig] Count:" + length);
			for (int i=0; i<length; ++i) {
				printPlayerInfo(bb);
			}
		}
			break;
		case PlayerDie: {
			int killerIndex = bb.getInt();
			Log.i("Packet", "[Killer] Index:" + killerIndex);
		}
			break;
		case Follow: {
			int actionLength = bb.getInt();
			// A count of zero or below logs nothing further.
			if (actionLength > 0) {
				Log.i("Packet", "[ActionPacket] Count:" + actionLength);
				for (int i=0; i<actionLength; ++i) {
					printActionPacketInfo(bb);
				}
			}
		}
			break;
		case LogIn:
			break;
		case None:
			break;
		case NotifyDisconnect:
			break;
		case NotifyLoadingCompleted:
			break;
		case NotifyReady:
			break;
		case PlayerWin:
			break;
		case ReadyExit:
			break;
		case Action:
			break;
		default:
			break;			
		}
	}

	/**
	 * Player record layout: three bike ints, a colour int, a one-byte name length, that many UTF-8
	 * name bytes and a player index int.
	 */
	private static void printPlayerInfo(ByteBuffer bb) {
		printBikeInfo(bb);
		int colorIndex = bb.getInt();
		// Masking reads the length as unsigned, so the byte 0xC8 gives 200 rather than -56, with a
		// range of 0 to 255.
		int nameLength = bb.get() & 0xFF;
		if (nameLength > bb.remaining()) {
			// Thrown so printPacketInfo reports the packet as truncated.
			throw new BufferUnderflowException();
		}
		byte[] nameBytes = new byte[nameLength];
		bb.get(nameBytes, 0, nameLength);
		String name = "?????";
		try {
			name = new String(nameBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		int playerIndex = bb.getInt();
		Log.i("Packet", "[Player] Name:" + name + " ColorIndex:" + colorIndex + " PlayerIndex:" + playerIndex);
	}

	private static void printBikeInfo(ByteBuffer bb) {
		int bodyType = bb.getInt();
		int tireType = bb.getInt();
		int wheelType = bb.getInt();
		Log.i("Packet", "[Bike] Body:" + bodyType + " Tire:" + tireType + " Wheel:" + wheelType);
	}

	/**
	 * Each action record takes 32 bytes: four 4-byte values followed by four floats.
	 */
	private static void printActionPacketInfo(ByteBuffer bb) {
		int peerIndex = bb.getInt();
		float reservedTime = bb.getFloat();
		int actionIndex = bb.getInt();
		ActionType actionType = ActionType.valueOf(bb.getInt());
		float x = bb.getFloat();
		float y = bb.getFloat();
		float z = bb.getFloat();
		float w = bb.getFloat();
		Log.i("Packet", String.format("[Action] PeerIndex:%d ReservedTime:%f ActionIndex:%d Type:%s X:%f Y:%f Z:%f W:%f",
				peerIndex,
				reservedTime,
				actionIndex,
				actionType,
				x,
				y,
				z,
				w));
	}

	private static void printGameInfo(ByteBuffer bb) {
		int gameMode = bb.getInt();
		int stage = bb.getInt();
		Log.i("Packet", "[Game] GameMode:" + gameMode + " Stage:" + stage);
	}

}
