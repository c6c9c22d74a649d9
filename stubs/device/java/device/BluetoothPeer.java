// Stand-in for the other phone in a nearby match: it speaks the nearby-match packets over the
// stand-in radio, Robolectric's Bluetooth shadows, to the phone the game runs on. Radio (a shadow to
// name in @Config(shadows)) adds what the shadows lack: which RFCOMM listener of the phone is open.
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.garbevan.api.networklmpl.bluetooth.PacketType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class BluetoothPeer {

	/** The phone's RFCOMM listener, open from its first accept until closing it ends the accept. */
	@Implements(BluetoothServerSocket.class)
	public static class Radio extends ShadowBluetoothServerSocket {
		public static volatile Radio open;
		private volatile Thread acceptor;

		@Implementation
		protected BluetoothSocket accept(int timeout) throws IOException {
			open = this;
			acceptor = Thread.currentThread();
			return super.accept(timeout);
		}

		@Implementation
		protected void close() throws IOException {
			if (open == this) open = null;
			if (acceptor != null) acceptor.interrupt();
			super.close();
		}
	}

	/** Turns the phone's own radio on under the given address. */
	public static void radioOn(String address) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(address);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	public final String address;
	public final List<PacketType> received = new CopyOnWriteArrayList<>();
	public volatile byte[] data;
	private final BluetoothDevice device;
	private final JSONObject user;
	private JSONArray members = new JSONArray();
	private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
	private volatile ScheduledFuture<?> heartbeat;
	private String roomName;
	private DataOutputStream out;

	public BluetoothPeer(String address, String username) throws Exception {
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(username);
		shadowOf(device).setFetchUuidsWithSdpResult(true);
		user = new JSONObject().put("username", username);
	}

	/** Connects to the phone's open room and joins it, as the other phone's player does. */
	public void join() throws IOException {
		if (Radio.open == null) throw new IOException("connection refused");
		link(Radio.open.deviceConnected(device));
		writer.execute(() -> send(PacketType.TYPE_ROOM_NAME, null));
	}

	/** Hosts a room of two: found by the phone's search, and the phone's link to it taken. */
	public void host(String name, UUID service) throws Exception {
		roomName = name;
		members.put(member(user, address));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] { new ParcelUuid(service) }));
		// The shadows give every RFCOMM socket the phone opens the same far end.
		link(device.createRfcommSocketToServiceRecord(service));
	}

	/** Stops the heartbeats but keeps the link. */
	public void fallSilent() {
		heartbeat.cancel(false);
	}

	private void link(BluetoothSocket socket) {
		out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		Thread reader = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink())) {
				while (true) {
					PacketType type = PacketType.valueOf(in.readByte());
					String from = in.readUTF();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					print(" < ", type, body);
					received.add(type);
					writer.execute(() -> answer(type, from, body));
				}
			} catch (IOException e) {
				System.out.println("peer " + address + " link ended: " + e.getMessage());
				writer.shutdown();
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void answer(PacketType type, String from, byte[] body) {
		try {
			switch (type) {
			case TYPE_ROOM_NAME: send(PacketType.TYPE_ROOM_NAME_ACK, roomName.getBytes("UTF-8")); break;
			case TYPE_ROOM_NAME_ACK: send(PacketType.TYPE_JOIN, null); break;
			case TYPE_JOIN: send(PacketType.TYPE_JOIN_ACK, room()); break;
			case TYPE_JOIN_ACK: readRoom(body); send(PacketType.TYPE_FINISH_CONNECT, user.toString().getBytes("UTF-8")); break;
			case TYPE_REPORT: readRoom(body); break;
			case TYPE_FINISH_CONNECT:
				members.put(member(new JSONObject(new String(body, "UTF-8")), from));
				send(PacketType.TYPE_REPORT, room());
				send(PacketType.TYPE_PAIR, null);
				break;
			case TYPE_PAIR: send(PacketType.TYPE_PAIR_ACK, null); beat(); break;
			case TYPE_PAIR_ACK: send(PacketType.TYPE_GAME_START, null); beat(); break;
			case TYPE_DATA: data = body; send(PacketType.TYPE_DATA, body); break;
			case TYPE_HOST_LEAVE: fallSilent(); break;
			default: break;
			}
		} catch (Exception e) {
			System.out.println("peer " + address + " failed: " + e);
		}
	}

	private void beat() {
		heartbeat = writer.scheduleAtFixedRate(() -> send(PacketType.TYPE_HEARTBEAT, null), 2, 2, TimeUnit.SECONDS);
	}

	/** Takes the host's room as a joining phone does: its bounds and its members. */
	private void readRoom(byte[] body) throws Exception {
		JSONObject room = new JSONObject(new String(body, "UTF-8"));
		room.getInt("room_max");
		room.getInt("room_min");
		members = room.getJSONArray("members");
	}

	private byte[] room() throws Exception {
		return new JSONObject().put("room_max", 2).put("room_min", 2).put("members", members).toString().getBytes("UTF-8");
	}

	private static JSONObject member(JSONObject user, String address) throws Exception {
		return new JSONObject().put("username", user.getString("username")).put("mac_address", address);
	}

	private void print(String direction, PacketType type, byte[] body) throws IOException {
		String text = type == PacketType.TYPE_DATA ? Arrays.toString(body) : body == null ? "" : new String(body, "UTF-8");
		System.out.println("peer " + address + direction + type + " " + text);
	}

	/** Runs on the writer thread, which lives as long as the peer, as a piped stream's writer must. */
	private void send(PacketType type, byte[] body) {
		try {
			print(" > ", type, body);
			out.writeByte(type.getValue());
			out.writeUTF(address);
			out.writeInt(body == null ? 0 : body.length);
			if (body != null) out.write(body);
			out.flush();
		} catch (IOException e) {
			System.out.println("peer " + address + " failed to send " + type + ": " + e.getMessage());
		}
	}
}
