/*
 * Dispatches Bluetooth packets posted to its message handler to one method per packet type, which
 * drive the nearby-room protocol through the shared ConnectionManager. A JOIN is answered with the
 * room's member list. On JOIN_ACK the receiver connects to the other listed members and then sends
 * FINISH_CONNECT back to the sender. A FINISH_CONNECT reports the new member and sends a report;
 * PAIR is answered with PAIR_ACK; once all pair acks are in, game start is sent. The methods read
 * ConnectionManager's sockets, set its flags and report outcomes through its listener. A
 * JSONException from a declaring method aborts only that packet.
 */
package com.garbevan.api.networklmpl.nearby;

import android.os.Handler;
import android.os.Message;

import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketHandler {

	private ConnectionManager connectionManager = null;
	
	public PacketHandler(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates PacketHandler, and the packet methods run on that thread.
     */
    private final Handler messageHandler = new Handler() {
    	
        public void handleMessage(Message msg) {
            switch (msg.what) {
	        	// Only message code 1 is handled; other codes are ignored, as are packet types
	        	// with no case below.
	        	case 1: // a received Bluetooth packet
	        		try {
		            	BluetoothPacket packet = (BluetoothPacket)msg.obj;
		            	
		            	switch (packet.getPacketType()) {
			            	case TYPE_JOIN:
			            		onReceiveJoin(packet);
			            		break;
			            	case TYPE_JOIN_ACK:
			            		onReceiveJoinAck(packet);
			            		break;
			            	case TYPE_FINISH_CONNECT:
			            		onReceiveFinishConnect(packet);
			            		break;
			            	case TYPE_REPORT:
			            		onReceiveReport(packet);
			            		break;
			            	case TYPE_PAIR:
			            		onReceivePair(packet);
			            		break;
			            	case TYPE_PAIR_ACK:
			            		onReceivePairAck(packet);
			            		break;
			            	case TYPE_GAME_START:
			            		onReceiveGameStart(packet);
			            		break;
			            	case TYPE_DATA:
			            		onReceiveData(packet);
			            		break;
			            	case TYPE_LEAVE:
			            		onReceiveLeave(packet);
			            		break;
			            	case TYPE_HOST_LEAVE:
			            		onReceiveHostLeave(packet);
			            		break;
			            	case TYPE_ROOM_NAME:
			            		onReceiveRoomName(packet);
			            		break;
		            	}
		            	
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        			PNLog.e(e.getMessage());
	        		}
	        		break;
	        	
            }
            
        }
    };
	
	public Handler getMessageHandler() {
		return messageHandler;
	}
	
	private void onReceiveData(BluetoothPacket packet) {
		connectionManager.listener.onReceiveData(packet.getAddress(), packet.getData());
	}
	
	/**
	 * Sends the room members JSON back over the socket for the sender's address; with no socket
	 * for that address nothing is sent.
	 */
	private void onReceiveJoin(BluetoothPacket packet) throws JSONException {
		BluetoothPacket packetJoinAck;
		
		AsyncBluetoothSocket targetSocket = connectionManager.btSockets.get(packet.getAddress());
		
		if (targetSocket != null) {
			JSONObject data = connectionManager.getRoomMembersJson();
			packetJoinAck = BluetoothPacket.getJoinAckPacket(data.toString().getBytes());
			targetSocket.send(packetJoinAck);
		} else {
			PNLog.w("Target socket is not found.");
		}
	}
	
	/**
	 * Collects each member's mac_address (an empty string where missing, through optString),
	 * removes this device's own address and the sender's, and connects to the rest. Example:
	 * members host H, self S and peer P leave the list [P].
	 */
	private void onReceiveJoinAck(final BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_MATCH, "Receive JOIN ACK");
		
		connectionManager.hasReceivedJoinAck = true;
		
		ArrayList<String> memberAddress = new ArrayList<String>();
		
		try {
			final JSONObject json = new JSONObject(new String(packet.getData()));
			final JSONArray users = json.getJSONArray("members");
			
			for (int i = 0; i < users.length(); i++) {
				final JSONObject user = users.getJSONObject(i);
				memberAddress.add(user.optString("mac_address"));
			}
			
		} catch (JSONException e) {
			connectionManager.listener.onRoomJoinFailed();
		}
		
		memberAddress.remove(BluetoothController.getDeviceAddress());
		memberAddress.remove(packet.getAddress());
		
		connectionManager.connectDevices(memberAddress, new ConnectionManager.ConnectDevicesListener() {

			// Looked up once, when this listener object is created, using the address of the
			// JOIN_ACK sender.
			AsyncBluetoothSocket hostSocket = connectionManager.btSockets.get(packet.getAddress());
			
			public void onSuccess() {
				
				final JSONObject user = JSONUtil.getUserJson(GarbevanController.getInstance().getCurrentUser());
				BluetoothPacket packetFinishConnect = BluetoothPacket.getFinishConnectPacket(user.toString().getBytes());
				hostSocket.send(packetFinishConnect);
				
				try {
					final JSONObject data = new JSONObject(new String(packet.getData()));
					// The JOIN_ACK payload is parsed again here to report room_max, room_min and
					// the member count.
					connectionManager.listener.onRoomJoinSuccess(data.getInt("room_max"), data.getInt("room_min"), data.getJSONArray("members").length());
				} catch (JSONException e1) {
					connectionManager.listener.onRoomJoinFailed();
				}
				
			}

			public void onFailure() {
			
				// An empty payload still gives the sender a finish message after a failed connect.
				BluetoothPacket packetFinishConnect = BluetoothPacket.getFinishConnectPacket("".getBytes());
				hostSocket.send(packetFinishConnect);
				
				connectionManager.listener.onRoomJoinFailed();
			}
			
		});
	}
	
	private void onReceiveFinishConnect(BluetoothPacket packet) throws JSONException {
		
		PNLog.d(LogFilter.LOCAL_MATCH, "Receive Finish Connect Packet.");
		
		// A null payload is only logged; otherwise it is a user JSON, the member is reported as
		// joined and a report packet goes out.
		if (packet.getData() == null) {
			PNLog.w(new StringBuilder().append(packet.getAddress()).append(" was failed connect process.").toString());
		}else {
			User newUser = new User(new JSONObject(new String(packet.getData())));
			
			connectionManager.listener.onJoinedMember(newUser, packet.getAddress());
			
			connectionManager.sendReportPacket();
		}
		
	}
	
	/**
	 * The member whose mac_address equals the report sender's address is flagged as owner, so the
	 * sender of a report is treated as the room host.
	 */
	private void onReceiveReport(BluetoothPacket packet) throws JSONException {
		JSONObject json = new JSONObject(new String(packet.getData()));
		
		NearbyRoomInfomation nearbyRoomInfo = new NearbyRoomInfomation();
		nearbyRoomInfo.maxNum = json.getInt("room_max");
		nearbyRoomInfo.minNum = json.getInt("room_min");
		
		JSONArray jsonArray = json.getJSONArray("members");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			// json is reused for each member object; the room limits were already read from the
			// outer object.
			json = jsonArray.getJSONObject(i);
			NearbyManager.NearbyPeer member = new NearbyManager.NearbyPeer();
			member.setUser(new User(json));
			member.setAddress(json.optString("mac_address"));
			
			if (member.getAddress().equals(packet.getAddress())) {
				member.setIsOwner(true);
			}
			
			nearbyRoomInfo.member.add(member);
		}
		
		connectionManager.listener.onUpdateRoom(nearbyRoomInfo.maxNum, nearbyRoomInfo.minNum, nearbyRoomInfo.member);
		
	}
	
	private class NearbyRoomInfomation {
		
		public int maxNum = 0;
		public int minNum = 0;
		public ArrayList<NearbyManager.NearbyPeer> member = new ArrayList<NearbyManager.NearbyPeer>();
		
	}
	
	private void onReceiveHostLeave(BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_MATCH, "Receive Host Leave Packet. " + packet.getAddress());
		
		connectionManager.listener.onHostLeave();
	}
	
	private void onReceiveLeave(BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_MATCH, "Receive Leave Packet. " + packet.getAddress());
		
		connectionManager.listener.onLeave(packet.getAddress());
	}

	/**
	 * Replies PAIR_ACK to the sender, and starts the game-start timer even when no socket was
	 * found.
	 */
	private void onReceivePair(BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_MATCH, "Receive Pair Packet. " + packet.getAddress());
		
		AsyncBluetoothSocket hostSocket = connectionManager.btSockets.get(packet.getAddress());
		
		if (hostSocket != null) {
			hostSocket.send(BluetoothPacket.getPairAckPacket());
		} else {
			PNLog.e("Host's AsyncBluetoothSocket isn't found.");
		}
		
		connectionManager.startGameStartPacketTimer();
	}
	
	private void onReceivePairAck(BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_MATCH, "Receive Pair Ack Packet from " + packet.getAddress());
		
		// Each ack is recorded by sender address; game start is sent only once isFinishedPairing
		// reports that pairing is complete.
		connectionManager.receivePairAck(packet.getAddress());
		
		if (connectionManager.isFinishedPairing())
			connectionManager.sendGameStartPacket();
	}
	
	private void onReceiveGameStart(BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_PAIRING, "Receive Game Start Packet from " + packet.getAddress());
		
		// Records on ConnectionManager that game start arrived, then tells the listener.
		connectionManager.hasReceivedGameStart = true;
		
		connectionManager.listener.onGameStartSuccess();
	}
	
	private void onReceiveRoomName(BluetoothPacket packet) {
		PNLog.d(LogFilter.LOCAL_PAIRING, "Receive Room Name Packet. " + packet.getAddress());
		
		String roomName = connectionManager.getRoomName();
		AsyncBluetoothSocket targetSocket = connectionManager.btSockets.get(packet.getAddress());
		
		if (targetSocket != null) {
			byte[] roomNameByte = new byte[0];
			// If encoding fails, the reply still goes out with the empty payload set above.
			try {roomNameByte = (roomName).getBytes("UTF-8");} catch (Exception e) {e.printStackTrace();}
			targetSocket.send(BluetoothPacket.getRoomNameAckPacket(roomNameByte));
		} else {
			PNLog.e("Target socket isn't found.");
		}
		
	}

}
