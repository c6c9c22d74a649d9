/*
 * Keeps the Bluetooth sockets for a nearby match in btSockets, keyed by remote device address. An
 * owner fills the map through startAccept; a joiner first calls startGetRoomName to connect to the
 * host and request the room name, then startJoin to send a join over that same socket, and later
 * connectDevices to reach the other members. Each socket is given a BluetoothPacketReceiver, which
 * passes every valid packet to packetDividerHandler, reports the room name and finish packets, and
 * closes a peer that falls silent. Join, pairing and game-start timeouts run as delayed tasks on
 * privateHandler, whose Looper lives on PrivateThread.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocketListener;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {

    /**
     * Shared by every connect thread of one connectDevices call: count starts at the number of
     * addresses and drops by one per callback, and isSuccess turns false on the first failure and
     * stays false.
     */
    private class ConnectDevicesResult {
        public boolean isSuccess = true;
        public int count = 0;
        public ConnectDevicesResult(int count) {
            this.count = count;
        }
    }

    protected interface ConnectDevicesListener {
        public void onSuccess();
        public void onFailure();
    }

    protected interface StartGetRoomNameListener {
        public void onSuccess(BluetoothDevice btDevice, String roomName);
        public void onFailure(BluetoothDevice btDevice);
    }

    /**
     * One instance is made per socket, so each peer has its own address, receive time and timeout
     * timer.
     */
    private class BluetoothPacketReceiver implements AsyncBluetoothSocketListener {

        /**
         * The timer checks every 1 s and drops the peer once more than 8 s have passed since the
         * last counted packet. Example: last packet at t=0, the check at t=9 s sees 9000 > 8000
         * and disconnects.
         */
        private static final long SCHEDULE_WAIT_TIME_MILLIS = 1000;
        private static final long TIMEOUT_MILLIS = 8 * 1000;

        private BluetoothDevice bluetoothDevice = null;
        private String address = null;
        private long receivingTimestamp = 0;
        
        /**
         * A daemon Timer, so a timer that was never cancelled does not keep the process alive.
         */
        private Timer timer = new Timer(true);
        private TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                long diffTimeMillis = System.currentTimeMillis() - receivingTimestamp;  // The receiving interval
                // receivingTimestamp stays 0 until the first counted packet arrives, so a peer
                // that never sends one of those packet types is never timed out.
                if (receivingTimestamp != 0) {
                    if (diffTimeMillis > TIMEOUT_MILLIS) {
                        PNLog.w(address + " has disconnected.");
                        // Cancelling first stops the task, so disconnectedPeer runs at most once
                        // per timeout.
                        timer.cancel();
                        disconnectedPeer();
                    }
                }
            }
        };

        public BluetoothPacketReceiver(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
            this.address = bluetoothDevice.getAddress();
            // A delay of 0 starts the checks at once; they do nothing until the first counted
            // packet arrives.
            timer.schedule(timerTask, 0, SCHEDULE_WAIT_TIME_MILLIS);                
        }

        public void stopTimeoutDetector() {
            timer.cancel();
        }

        @Override
        public void onReceive(BluetoothPacket bluetoothPacket) {
            // Invalid packets are logged and dropped here, so they never reach
            // packetDividerHandler.
            if (bluetoothPacket == null || bluetoothPacket.getPacketType() == null) {
                PNLog.e("Received BluetoothPacket. BluetoothPacket is invalid.");
                return;
            }

            PacketType packetType = bluetoothPacket.getPacketType();
            // The reply is decoded as UTF-8 and delivered to the pending room-name listener.
            // Clearing the field afterwards means a later ack, or the connect-failure path, finds
            // nothing left to call.
            if (packetType == PacketType.TYPE_ROOM_NAME_ACK) {
                if (startGetRoomNameListener != null) {
                    try {
                        String roomName = new String(bluetoothPacket.getData(), "UTF-8");
                        startGetRoomNameListener.onSuccess(bluetoothDevice, roomName);
                    } catch (UnsupportedEncodingException e) {
                        startGetRoomNameListener.onFailure(bluetoothDevice);
                        e.printStackTrace();
                    }
                    startGetRoomNameListener = null;
                }
            }

            // Only these four types count as signs of life; room-name acks, finish packets and
            // other types do not reset the timeout.
            if (packetType == PacketType.TYPE_DATA
                    || packetType == PacketType.TYPE_HEARTBEAT
                    || packetType == PacketType.TYPE_PAIR
                    || packetType == PacketType.TYPE_PAIR_ACK) {
                receivingTimestamp = System.currentTimeMillis();
            }

            // A finish packet is reported to the listener here and still falls through to be
            // forwarded below.
            if (packetType == PacketType.TYPE_FINISH) {
                ConnectionManager.this.listener.onFinish();
            }

            // Every valid packet goes on to the handler built by PacketHandler, with what = 1 and
            // the packet as obj, including those already handled above.
            packetDividerHandler.obtainMessage(1, bluetoothPacket).sendToTarget();
        }

        @Override
        public void onFailure(Exception e, AsyncBluetoothSocket asyncBluetoothSocket) {
            PNLog.e("BluetoothListener.onFailure(): " + e.getMessage());
            disconnectedPeer();
        }

        private void disconnectedPeer() {
            // The socket is looked up by this receiver's address. If the map has no entry for it,
            // only a warning is logged and the listener is not told.
            AsyncBluetoothSocket disconnectedSocket = btSockets.get(address);
            if (disconnectedSocket != null) {
                disconnectedSocket.close();
                ConnectionManager.this.listener.onDisconnect(address); // This method call should be the end of this method always.
            } else {
                PNLog.w(address + " was already removed from peer list.");
            }
        }

    }

    /**
     * Gives privateHandler a Looper of its own. privateHandler stays null until run has executed
     * on the new thread, and every delayed timeout task in this class runs on that thread.
     */
    private class PrivateThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            privateHandler = new Handler();
            Looper.loop();
        }
    }

    protected ConnectionManagerListener listener = null;
    /**
     * Entries are added on accept and on successful connects. Nothing in this class removes them:
     * finish, finishAll and disconnectedPeer close sockets but leave them in the map.
     */
    protected HashMap<String, AsyncBluetoothSocket> btSockets = new HashMap<String, AsyncBluetoothSocket>();

    /**
     * Each delayed timeout check reads one of these flags when it runs and reports a failure if it
     * is still false.
     */
    protected boolean hasReceivedJoinAck = false;
    protected boolean hasReceivedGameStart = false;
    
    private Handler packetDividerHandler = null;
    private PrivateThread privateThread = null;
    private Handler privateHandler = null;
    private NearbyManager.NearbyRoom room = null;
    /**
     * Addresses that still owe a pair ack. It stays null until startMatch runs, and until then
     * isFinishedPairing returns false.
     */
    private ArrayList<String> notFinishSyncList = null;
    /**
     * Only one room-name request can be pending; a second startGetRoomName call replaces the
     * listener of the first.
     */
    private StartGetRoomNameListener startGetRoomNameListener = null;

    /**
     * The join is sent 200 ms after startJoin, and the 5000 ms ack wait is counted from the same
     * call, not from the send.
     */
    private static final int SEND_JOIN_DELAY_MILLIS = 200;
    private static final int JOIN_ACK_WAIT_TIME_MILLIS = 5000;
    private static final int GAME_START_DELAY_MILLIS = 500;
    private static final int GAME_START_WAIT_TIME_MILLIS = 5000;
    private static final int PAIR_ACK_WAIT_TIME_MILLIS = 5000; // 5.0 sec.

    public ConnectionManager(ConnectionManagerListener managerListener) {
        listener = managerListener;
        // The handler made here receives every valid packet from every receiver.
        packetDividerHandler = new PacketHandler(this).getMessageHandler();
        privateThread = new PrivateThread();
        // The thread starts at construction so that privateHandler exists before any delayed task
        // is posted.
        privateThread.start();
    }

    protected String getSelfAddress() {
        return BluetoothController.getDeviceAddress();
    }

    /**
     * Start connectThread with bluetooth host device.
     * 
     * @param hostDevice  Bluetooth host device
     */
    protected void startGetRoomName(final BluetoothDevice hostDevice, StartGetRoomNameListener listener) {
        // The receiver reads and clears this field when the room-name ack arrives, and the failure
        // callback below clears it too.
        startGetRoomNameListener = listener;

        ConnectionTasks.ConnectThread connectThread = ConnectionTasks.getInstance().new ConnectThread(hostDevice,
                new ConnectionTasks.ConnectThreadListener() {

            @Override
            public void onSuccess(BluetoothSocket bluetoothSocket) {
                // The socket is registered under the host's address before the request goes out.
                // startJoin relies on finding it there later, and the reply arrives through the
                // receiver's onReceive.
                final AsyncBluetoothSocket asyncHostSocket = new AsyncBluetoothSocket(bluetoothSocket, new BluetoothPacketReceiver(hostDevice));
                btSockets.put(hostDevice.getAddress(), asyncHostSocket);
                asyncHostSocket.send(BluetoothPacket.getRoomNamePacket());
                PNLog.i(LogFilter.LOCAL_PAIRING, "Send [TYPE_ROOM_NAME] packet to " + hostDevice.getAddress());
            }

            @Override
            public void onFailure() {
                PNLog.w("Failed to connection with " + hostDevice.getAddress());
                // This path uses the stored field, so it reports to whichever listener the latest
                // startGetRoomName call set.
                startGetRoomNameListener.onFailure(hostDevice);
                startGetRoomNameListener = null;
            }

        });

        connectThread.start();
    }

    /**
     * Start accept and will add AsyncBluetoothSocket.
     * 
     * @param roomOwnerUUID  host uuid
     */
    protected void startAccept(UUID roomOwnerUUID, NearbyManager.NearbyRoom owningRoom) throws IOException {
        // Setting room marks this device as owner; getRoomMembersJson, getRoomName and
        // getRoomMemberAddress throw IllegalStateException until it is set.
        room = owningRoom;
        PNLog.d(LogFilter.LOCAL_MATCH, "Start Accept.");
        ConnectionTasks.getInstance().startAccept(roomOwnerUUID, new ConnectionTasks.AcceptThreadListener() {
            @Override
            public void onAccepted(BluetoothSocket bluetoothSocket) {
                String address = bluetoothSocket.getRemoteDevice().getAddress();
                // Every accepted device is registered at once, with no check against the room's
                // member list.
                AsyncBluetoothSocket asyncSocket = new AsyncBluetoothSocket(bluetoothSocket, new BluetoothPacketReceiver(bluetoothSocket.getRemoteDevice()));
                btSockets.put(address, asyncSocket);
                PNLog.i(LogFilter.LOCAL_MATCH, "Accepted. " + address);
            }
        });
    }

    protected void stopAccept() {
        PNLog.d(LogFilter.LOCAL_MATCH, "Stop Accept.");
        ConnectionTasks.getInstance().stopAccept();
    }

    /**
     * Get room members for REPORT packet
     *
     * @return                      Json contains all room members
     * @throws IllegalStateException throw if the device is not room owner
     * @throws JSONException        throw if invalid json format
     */
    protected JSONObject getRoomMembersJson() throws JSONException {
        if (room == null) {
            throw new IllegalStateException("Can't call this method when isn't owner.");
        }

        JSONArray members = new JSONArray();
        // The key of each peer entry is the member's address and goes into the JSON as
        // mac_address.
        for (Map.Entry<String, NearbyManager.NearbyPeer> joinedUser : room.getPeers().entrySet()) {
            JSONObject member = new JSONObject();
            member.put("username", joinedUser.getValue().getUser().getUsername());
            member.put("mac_address", joinedUser.getKey());
            members.put(member);
        }
        JSONObject result = new JSONObject();
        // accumulate on a key not yet present acts like put. Result shape:
        // {"room_max":4,"room_min":2,"members":[{"username":…,"mac_address":…}]}.
        result.accumulate("room_max", room.getMaxMemberCount());
        // room_min comes from the controller config, not from the room, so every room reports the
        // same minimum.
        result.put("room_min", GarbevanController.getInstance().getConfig().mMinNumberOfMatch);
        result.put("members", members);

        if (LogFilter.LOCAL_MATCH.IsEnabled()) {
            PNLog.d(LogFilter.LOCAL_MATCH, result.toString());
        }
        return result;
    }

    protected String getRoomName() {
        if (room == null) {
            throw new IllegalStateException("Can't call this method when isn't owner.");
        }
        return room.getRoomName();
    }

    private Set<String> getRoomMemberAddress() {
        if (room == null) {
            throw new IllegalStateException("Can't call this method when isn't owner.");
        }
        return room.getPeers().keySet();
    }

    /**
     * Start join to a room.
     * Send Join Packet for joining to room and start timeout detection.
     */
    protected void startJoin(final BluetoothDevice hostDevice) {
        // With no host socket, nothing is sent and no timeout is posted, so onRoomJoinFailed is
        // never called for that attempt.
        final AsyncBluetoothSocket hostSocket = btSockets.get(hostDevice.getAddress());
        if (hostSocket != null) {
            privateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hostSocket.send(BluetoothPacket.getJoinPacket());
                }
            }, SEND_JOIN_DELAY_MILLIS);

            // Join ACK packet receive timeout.
            hasReceivedJoinAck = false;
            // Both tasks count from the same moment, so after the join is sent at 200 ms the ack
            // has about 4800 ms left to arrive.
            privateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasReceivedJoinAck == false) {
                        PNLog.w("Timed out join process.");
                        listener.onRoomJoinFailed();
                    }
                }
            }, JOIN_ACK_WAIT_TIME_MILLIS);
        }
    }

    protected void startMatch(ArrayList<String> businessLogicTargets) {
        startSynchronization(businessLogicTargets);
    }

    /**
     * Returns true only once startMatch has run and every target has acked. An empty target list
     * gives true right after startMatch.
     */
    protected boolean isFinishedPairing() {
        if (notFinishSyncList == null) {
            return false;
        }

        if (notFinishSyncList.size() > 0) {
            return false;
        }
        return true;
    }

    protected void receivePairAck(String address) {
        // An ack from an address not in the list, including a second ack from the same peer, only
        // logs a warning.
        if (notFinishSyncList != null && notFinishSyncList.contains(address)) {
            notFinishSyncList.remove(address);
        } else {
            PNLog.w("Received Pair ack packet from unknown peer.");
        }
    }

    /**
     * Start synchronization.
     * Send TYPE_PAIR packet and wait for receiving TYPE_PAIR_ACK packet.
     * 
     * @param businessLogicTargets
     */
    private void startSynchronization(ArrayList<String> businessLogicTargets) {
        // The copy lets acks be removed without changing the caller's list. Targets with no socket
        // are still copied in, so they keep the list non-empty and cause a failure when the check
        // runs.
        this.notFinishSyncList = new ArrayList<String> (businessLogicTargets);
        BluetoothPacket pairPacket = BluetoothPacket.getPairPacket();

        // Broadcast to business logic targets.
        for (int i = 0; i < businessLogicTargets.size(); i++) {
            // Check target exist and send packet.
            String target = businessLogicTargets.get(i);
            if (btSockets.containsKey(target)) {
                AsyncBluetoothSocket btSocket = btSockets.get(target);
                btSocket.send(pairPacket);
            } else {
                PNLog.w(target + " isn't found.");
            }
        }

        // Trying to wait for 5 seconds for receiving a response back from all.
        privateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once, 5000 ms after startMatch. It reports failure if any address is still
                // waiting and reports nothing at all on success.
                PNLog.d(LogFilter.LOCAL_MATCH, "Check PairAddressCounter. " + notFinishSyncList.size());
                if (notFinishSyncList.size() != 0) {
                    for (int i = 0; i < notFinishSyncList.size(); i++) {
                        PNLog.d(LogFilter.LOCAL_MATCH, "Response didn't receive from " + notFinishSyncList);
                    }
                    listener.onGameStartFailed();
                }
            }
        }, PAIR_ACK_WAIT_TIME_MILLIS);
    }

    /**
     * Send Game Start Packet.
     * Receiver will start game session.
     */
    protected void sendGameStartPacket() {
        BluetoothPacket gameStartPacket = BluetoothPacket.getGameStartPacket();
        // The start packet goes to every socket in the map, and onGameStartSuccess follows 500 ms
        // later whether or not any peer received it.
        for (AsyncBluetoothSocket memberSocket : btSockets.values()) {
            memberSocket.send(gameStartPacket);
        }
        privateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onGameStartSuccess();
            }
        }, GAME_START_DELAY_MILLIS);
    }

    /**
     * Game Start Packet receive timeout.
     */
    protected void startGameStartPacketTimer() {
        // The flag is reset on each call, so it must turn true within 5000 ms of this call or
        // onGameStartFailed is called.
        hasReceivedGameStart = false;
        privateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasReceivedGameStart == false) {
                    PNLog.w("Connection Manager hasn't received TYPE_GAME_START packet.");
                    listener.onGameStartFailed();
                }
            }
        }, GAME_START_WAIT_TIME_MILLIS);
    }

    /**
     * Connect to devices for joined members.
     */
    protected void connectDevices(ArrayList<String> address, final ConnectDevicesListener listener) {
        // The device doesn't need to try to connect when haven't devices.
        if (address.size() == 0) {
            // With no addresses, success is reported at once on the calling thread and no thread
            // is started.
            listener.onSuccess();
            return;
        }

        // Track the connection success / failure result.
        final ConnectDevicesResult result = new ConnectDevicesResult(address.size());
        // Each connect thread adds to this list and decrements the count from its own callback.
        // finalization runs on whichever callback brings the count to 0. Example: 3 addresses
        // where 2 connect and 1 fails; the third callback reaches 0, the 2 open sockets are closed
        // and onFailure is called.
        final ArrayList<BluetoothSocket> sockets = new ArrayList<BluetoothSocket>();
        for (String memberAddress : address) {
            // One connect thread is started per address, and all of them report into the same
            // result and socket list.
            BluetoothDevice joinedDevice = BluetoothController.getBluetoothAdapter().getRemoteDevice(memberAddress);

            ConnectionTasks.ConnectThread connectThread = ConnectionTasks.getInstance().new ConnectThread(joinedDevice,
                    new ConnectionTasks.ConnectThreadListener() {

                @Override
                public void onSuccess(BluetoothSocket bluetoothSocket) {
                    // Callbacks arrive from separate connect threads, so the count, the list and
                    // the finalize step are guarded by the one result lock.
                    synchronized (result) {
                        result.count--;
                        sockets.add(bluetoothSocket);
                        if (result.count == 0) {
                            finalization();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    synchronized (result) {
                        result.count--;
                        result.isSuccess = false;
                        if (result.count == 0) {
                            finalization();
                        }
                    }
                }

                private void finalization() {
                    // on Success
                    if (result.isSuccess) {
                        for (BluetoothSocket socket : sockets) {
                            String address = socket.getRemoteDevice().getAddress();
                            AsyncBluetoothSocket asyncSocket = new AsyncBluetoothSocket(socket,
                                    new BluetoothPacketReceiver(socket.getRemoteDevice()));
                            btSockets.put(address, asyncSocket);
                            PNLog.i(LogFilter.LOCAL_MATCH, "Connected. " + address);
                        }
                        listener.onSuccess();
                        return;
                    }
                    // on Failure
                    for (BluetoothSocket socket : sockets) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onFailure();
                }
            });

            connectThread.start();
        }
    }

    protected boolean sendDataPacket(byte[] data, ArrayList<String> target) {
        BluetoothPacket dataPacket = BluetoothPacket.getDataPacket(data);

        for (String address : target) {
            // The device's own address is skipped, so a target list may include this device.
            if (!BluetoothController.getDeviceAddress().equals(address)) {
                AsyncBluetoothSocket socket = btSockets.get(address);
                socket.send(dataPacket);
            }
        }
        return true;
    }

    protected void sendReportPacket() throws JSONException {
        JSONObject json = getRoomMembersJson();

        // Create packet.
        BluetoothPacket reportPacket = BluetoothPacket.getReportPacket(json.toString().getBytes());

        // Send to all.
        Set<String> members = getRoomMemberAddress();
        // Only room members with a socket in the map get the report; a missing one is logged and
        // skipped.
        for (String address : members) {
            if (btSockets.containsKey(address)) {
                AsyncBluetoothSocket socket = btSockets.get(address);
                PNLog.d(LogFilter.LOCAL_MATCH, "Telling " + address);
                socket.send(reportPacket);
            } else {
                PNLog.e(address + " doesn't exist in socket pool.");
            }
        }
    }

    protected boolean sendFinishPacket() {
        BluetoothPacket finishPacket = BluetoothPacket.getFinishPacket();
        // Sends to every socket in the map and always returns true, whatever happened to the
        // sends.
        for (AsyncBluetoothSocket socket : btSockets.values()) {
            socket.send(finishPacket);
        }
        return true;
    }

    protected void finish(String address) {
        AsyncBluetoothSocket socket = btSockets.get(address);
        if (socket != null) {
            // Stop TimeoutDetector of receiver of socket.
            BluetoothPacketReceiver receiver = (BluetoothPacketReceiver)socket.getAsyncBluetoothSocketListener();
            // Stopping the detector before closing means its timer can no longer call
            // disconnectedPeer for this peer and report a disconnect after a deliberate close.
            receiver.stopTimeoutDetector();

            // Close socket.
            socket.close();
        } else {
            PNLog.w(address + " isn't found.");
        }
    }

    protected void finishAll() {
        // Same steps as finish, applied to every socket; the entries stay in btSockets afterwards.
        for (AsyncBluetoothSocket socket : btSockets.values()) {
            // Stop TimeoutDetector of receiver of socket.
            BluetoothPacketReceiver receiver = (BluetoothPacketReceiver)socket.getAsyncBluetoothSocketListener();
            receiver.stopTimeoutDetector();

            // Close socket.
            socket.close();
        }
    }
    
}
