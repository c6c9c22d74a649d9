package com.garbevan.api.networklmpl.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One nearby-match packet: its type, the sender's Bluetooth address and an optional payload.
 * On the wire: type (1 byte), address (2-byte length + modified UTF-8), payload length (4 bytes)
 * and the payload. A packet without payload, or with an empty one, is read back with null data.
 */
public class BluetoothPacket {

	private PacketType packetType;
	private String address;
	private byte[] data;

	private BluetoothPacket(PacketType packetType, String address, byte[] data) {
		this.packetType = packetType;
		this.address = address;
		this.data = data;
	}

	private static BluetoothPacket fromSelf(PacketType packetType, byte[] data) {
		return new BluetoothPacket(packetType, BluetoothController.getDeviceAddress(), data);
	}

	public static BluetoothPacket getRoomNamePacket() {
		return fromSelf(PacketType.TYPE_ROOM_NAME, null);
	}

	public static BluetoothPacket getRoomNameAckPacket(byte[] roomName) {
		return fromSelf(PacketType.TYPE_ROOM_NAME_ACK, roomName);
	}

	public static BluetoothPacket getJoinPacket() {
		return fromSelf(PacketType.TYPE_JOIN, null);
	}

	public static BluetoothPacket getJoinAckPacket(byte[] members) {
		return fromSelf(PacketType.TYPE_JOIN_ACK, members);
	}

	public static BluetoothPacket getFinishConnectPacket(byte[] user) {
		return fromSelf(PacketType.TYPE_FINISH_CONNECT, user);
	}

	public static BluetoothPacket getReportPacket(byte[] members) {
		return fromSelf(PacketType.TYPE_REPORT, members);
	}

	public static BluetoothPacket getPairPacket() {
		return fromSelf(PacketType.TYPE_PAIR, null);
	}

	public static BluetoothPacket getPairAckPacket() {
		return fromSelf(PacketType.TYPE_PAIR_ACK, null);
	}

	public static BluetoothPacket getGameStartPacket() {
		return fromSelf(PacketType.TYPE_GAME_START, null);
	}

	public static BluetoothPacket getDataPacket(byte[] data) {
		return fromSelf(PacketType.TYPE_DATA, data);
	}

	public static BluetoothPacket getHeartbeatPacket() {
		return fromSelf(PacketType.TYPE_HEARTBEAT, null);
	}

	public static BluetoothPacket getLeavePacket(String address) {
		return new BluetoothPacket(PacketType.TYPE_LEAVE, address, null);
	}

	public static BluetoothPacket getHostLeavePacket(String hostAddress) {
		return new BluetoothPacket(PacketType.TYPE_HOST_LEAVE, hostAddress, null);
	}

	public static BluetoothPacket getFinishPacket() {
		return fromSelf(PacketType.TYPE_FINISH, null);
	}

	/**
	 * Null for a type byte this side does not know.
	 */
	public PacketType getPacketType() {
		return packetType;
	}

	public String getAddress() {
		return address;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Blocks until one whole packet has been read.
	 */
	static BluetoothPacket readFrom(DataInputStream in) throws IOException {
		PacketType packetType = PacketType.valueOf(in.readByte());
		String address = in.readUTF();
		byte[] data = null;
		int length = in.readInt();
		if (length > 0) {
			data = new byte[length];
			in.readFully(data);
		}
		return new BluetoothPacket(packetType, address, data);
	}

	void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(packetType.getValue());
		out.writeUTF(address);
		if (data == null) {
			out.writeInt(0);
		} else {
			out.writeInt(data.length);
			out.write(data);
		}
		out.flush();
	}

}
