/*
 * Round-trip test of BluetoothPacket serialization under Robolectric. Every factory packet is
 * written back to back into one stream, then read back in the same order, so each read must
 * consume exactly the bytes its write produced.
 */
package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.EnumSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPacketTest {
	@Test
	public void everyPacketTypeIsReadBackAsWritten() throws Exception {
		// Gives the default adapter a fixed address in Robolectric's shadow before any packet is
		// built.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:01");
		byte[] body = { 1, 2, 3 };
		BluetoothPacket[] sent = { BluetoothPacket.getRoomNamePacket(), BluetoothPacket.getRoomNameAckPacket(body),
				BluetoothPacket.getJoinPacket(), BluetoothPacket.getJoinAckPacket(body),
				BluetoothPacket.getFinishConnectPacket(body), BluetoothPacket.getReportPacket(body),
				BluetoothPacket.getPairPacket(), BluetoothPacket.getPairAckPacket(), BluetoothPacket.getGameStartPacket(),
				BluetoothPacket.getDataPacket(body), BluetoothPacket.getHeartbeatPacket(),
				BluetoothPacket.getLeavePacket("02:00:00:00:00:02"), BluetoothPacket.getHostLeavePacket("02:00:00:00:00:03"),
				BluetoothPacket.getFinishPacket(), BluetoothPacket.getFinishConnectPacket(new byte[0]) };
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		EnumSet<PacketType> types = EnumSet.noneOf(PacketType.class);
		for (BluetoothPacket packet : sent) {
			packet.writeTo(new DataOutputStream(wire));
			types.add(packet.getPacketType());
		}
		// Fails when some PacketType has no packet in the array, so a newly added type must be
		// added to the round trip as well.
		assertEquals(EnumSet.allOf(PacketType.class), types);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		for (BluetoothPacket packet : sent) {
			BluetoothPacket read = BluetoothPacket.readFrom(in);
			assertEquals(packet.getPacketType(), read.getPacketType());
			assertEquals(packet.getAddress(), read.getAddress());
			// Null and empty data are checked alike. The last FINISH_CONNECT, built with zero
			// bytes, must read back as null.
			if (packet.getData() != null && packet.getData().length > 0) assertArrayEquals(packet.getData(), read.getData());
			else assertNull(read.getData()); // an empty FINISH_CONNECT, a failed join, arrives without data
		}
	}
}
