package com.garbevan.api.networklmpl.bluetooth;

/**
 * Kinds of nearby-match packets. The value is the packet's first byte on the wire.
 */
public enum PacketType {

	TYPE_ROOM_NAME(1),
	TYPE_ROOM_NAME_ACK(2),
	TYPE_JOIN(3),
	TYPE_JOIN_ACK(4),
	TYPE_FINISH_CONNECT(5),
	TYPE_REPORT(6),
	TYPE_PAIR(7),
	TYPE_PAIR_ACK(8),
	TYPE_GAME_START(9),
	TYPE_DATA(10),
	TYPE_HEARTBEAT(11),
	TYPE_LEAVE(12),
	TYPE_HOST_LEAVE(13),
	TYPE_FINISH(14),
	;

	private byte value;

	private PacketType(int value) {
		this.value = (byte)value;
	}

	/**
	 * Returns null for a byte that matches no type.
	 */
	public static PacketType valueOf(byte value) {
		for (PacketType pt : PacketType.values()) {
			if (pt.getValue() == value) {
				return pt;
			}
		}
		return null;
	}

	public byte getValue() {
		return value;
	}

}
