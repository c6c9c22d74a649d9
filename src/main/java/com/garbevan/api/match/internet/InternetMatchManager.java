/*
 * Runs one internet match session as a singleton: it receives UDP datagrams from room peers,
 * splits each into P2P packets, and routes reliable ones through the sender's reliable connector
 * and unreliable user data straight to the registered GameSessionListeners. It also handles TCP
 * back-channel events, such as a match start that triggers a start-synchronization handshake. In
 * that handshake every member sends an ACK holding the member list, members answer with RESPONSE,
 * and the owner broadcasts DONE once all have answered. Shared state is the current room, whose
 * peers map is the peer list, plus the UDP connection delivered by onAvailable, the handler
 * created when synchronization starts, and the listener map. The room and connection must be set
 * before joining, synchronizing or sending.
 */
package com.garbevan.api.match.internet;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.Match;
import com.garbevan.MatchSession;
import com.garbevan.Membership;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.event.TCPEventListener;
import com.garbevan.api.networklmpl.udp.P2PPacket;
import com.garbevan.api.networklmpl.udp.ReliableConnectorListener;
import com.garbevan.api.networklmpl.udp.SyncData;
import com.garbevan.api.networklmpl.udp.UDPConnection;
import com.garbevan.api.networklmpl.udp.UDPConnectionServiceListener;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.networklmpl.udp.UDPPacketUtil;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the UDP connection service listener and the TCP event listener, and is registered
 * for TCP events when the single instance is built.
 */
public class InternetMatchManager extends GameSession implements UDPConnectionServiceListener, TCPEventListener {
    /**
     * Measured from the start of synchronization; if DONE has not been handled by then, every
     * listener gets onFailure with a null peer.
     */
    private final static int SYNC_TIME_OUT_MSEC = 13 * 1000;

    /**
     * Delay before the owner replays its own DONE packet into onReceivedSyncPacket, since its
     * broadcast reaches only the other peers.
     */
    private final static int SEND_SYNC_DONE_TO_MYSELF_DELAY_TIME_MSEC = 500;
    /**
     * Used as the wait between the start of synchronization and each member's first ACK broadcast.
     */
    private final static int SEND_SYNC_END_DELAY_TIME_MSEC = 4 * 1000;

    /**
     * joinRoom reports exactly one of these: onSuccess after pairing finishes,
     * onfetchMembershipsFailed when the membership fetch fails, or onPairingFailed with pairing's
     * message wrapped in a Throwable.
     */
    public static interface JoinRoomListener {
        public void onSuccess();
        public void onfetchMembershipsFailed(Throwable error);
        public void onPairingFailed(Throwable error);
    }

    public static interface InternetReliableConnectorListener {
        public void onDisconnect(InternetMatchPeer peer);
        public void onConnectionFaild(InternetMatchPeer peer);
        public void onReceiveData(InternetMatchPeer peer, P2PPacket packet);
    }

    /**
     * Created eagerly at class load, so the constructor's TCP registration happens then, before
     * any caller asks for the instance.
     */
    private static InternetMatchManager instance = new InternetMatchManager();

    /**
     * Null until onAvailable supplies it. Unreliable sends write to it directly, and
     * startSynchronizationProcess hands it to every peer's reliable connector.
     */
    private UDPConnection udpConnection;
    /**
     * Holds the peers map that getPeersMap returns; while it is null, peer lookups see an empty
     * throwaway map.
     */
    private InternetMatchRoom currentRoom;
    /**
     * Volatile because onReceiveData spins on it on the receiving side until
     * startSynchronizationProcess sets it, so the write must become visible across threads.
     */
    private volatile boolean hasSynchronizationProcessStarted = false;
    /**
     * Created on the looper of the thread that starts synchronization; the timeout check, the
     * delayed ACK, the owner's DONE replay and the onStart dispatch are all posted to it.
     */
    private Handler mainHandler;
    /**
     * Stamped when onStart is dispatched; getElapsedTimeMillis subtracts it from the current time,
     * and it stays zero until then.
     */
    private long matchStartTime = 0;
    /**
     * Keyed by caller-chosen strings, so registering under an existing key replaces the earlier
     * listener; HashMap iteration gives callbacks in no fixed order.
     */
    private HashMap<String, GameSessionListener> gameSessionListeners = new HashMap<String, GameSessionListener>();

    /**
     * Receives every reliable connector's callbacks, because onReceiveFromPeer installs this one
     * instance on each sender's connector, and it holds the handshake state.
     */
    private class ReliableConnectorListenerImpl implements ReliableConnectorListener {
        /**
         * Used only on the owner; a set, so the repeated RESPONSEs a member sends for each ACK it
         * gets count once.
         */
        private HashSet<Peer> receivedSyncResponsePeers = new HashSet<Peer>();
        /**
         * Set when DONE is handled, or at once when the owner is alone; the timeout check reads it
         * to decide whether to report failure.
         */
        private boolean hasSyncDonePackatReceived = false;

        @Override
        public void onDisconnect(InternetMatchPeer peer) {
            // Forwards a connector disconnect to every listener, naming this session and the peer.
            for (GameSessionListener gameSessionListener : gameSessionListeners.values()) {
                gameSessionListener.onDisconnect(InternetMatchManager.this, peer);
            }
        }

        @Override
        public void onConnectionFaild(InternetMatchPeer peer) {
            for (GameSessionListener gameSessionListener : gameSessionListeners.values()) {
                // A connector failure is reported to listeners as onFailure with a fixed
                // heartbeat-timeout message.
                gameSessionListener.onFailure(InternetMatchManager.this, peer, "Detected heartbeat timeout.");
            }
        }

        @Override
        public void onReceiveData(InternetMatchPeer peer, P2PPacket packet) {
            // Flag slot 2 holds the command, slot 1 the method.
            final int command = P2PPacket.getFlag(packet.theFlag, 2);
            final int method = P2PPacket.getFlag(packet.theFlag, 1);

            // commandUser with methodUser is game data. commandSystem with methodSync is a sync
            // packet. Anything else is ignored here.
            if (command == P2PPacket.commandUser && method == P2PPacket.methodUser) {
                // Game data.
                for (GameSessionListener gameSessionListener : gameSessionListeners.values()) {
                    gameSessionListener.onReceive(InternetMatchManager.this, packet.getTrimmedData(), peer);
                }
            } else if (command == P2PPacket.commandSystem && method == P2PPacket.methodSync) {
                // Yields this receiving thread until the outer startSynchronizationProcess has set
                // the flag, so sync packets are not handled before local synchronization has
                // begun.
                while (!hasSynchronizationProcessStarted) {
                    Thread.yield();
                }
                // Only Streamed Sync-Packet is in HERE. 
                SyncData syncData = new SyncData();
                // Only the first getLength bytes of the packet data are decoded into the sync
                // fields.
                syncData.unpack(packet.getData(), packet.getLength());
                // The room comes from the controller and is used only when the owner replays DONE
                // to itself.
                onReceivedSyncPacket(syncData, peer, GarbevanController.getInstance().getCurrentRoom());
            }
        }

        /**
         * Resets the response set and done flag, creates mainHandler on the calling thread's
         * looper, so that thread needs a Looper, and arms the timeout. A lone owner starts
         * immediately; otherwise the ACK with this device's member list goes to all available
         * peers after SEND_SYNC_END_DELAY_TIME_MSEC.
         */
        private void startSynchronizationProcess() {
            hasSyncDonePackatReceived = false;
            receivedSyncResponsePeers.clear();
            // Check whether matching is time out or not.
            mainHandler = new Handler(Looper.myLooper());
            startTimeOutCounter(mainHandler, SYNC_TIME_OUT_MSEC);

            // The peers map includes this device, so a size of one means nobody can answer;
            // marking done first makes the later timeout check pass silently.
            if (currentRoom.isOwner() && currentRoom.getPeers().size() == 1) {
                hasSyncDonePackatReceived = true;
                callGameSessionListenerStart(InternetMatchManager.this);
            } else {
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        // First Send ACK-Packet.
                        SyncData syncData = new SyncData();
                        syncData.state = SyncData.SyncState.ACK;
                        syncData.members = createMemberListPacketText();
                        sendSyncDataToAvailablePeers(syncData);
                    }
                }, SEND_SYNC_END_DELAY_TIME_MSEC);
            }
        }

        /**
         * The posted check is never cancelled, so it always runs after the timeout; after a
         * successful start it only logs.
         */
        private void startTimeOutCounter(Handler handler, long timeout) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PNLog.i(LogFilter.MATCHSYNC, new StringBuffer().append("Checks MatchSync Timeout. Has finished syncronized process?").append(hasSyncDonePackatReceived).toString());
                    if (hasSyncDonePackatReceived == false) {
                        PNLog.w("MatchSync Timeout.");
                        for (GameSessionListener gameSessionListener : gameSessionListeners.values()) {
                            gameSessionListener.onFailure(InternetMatchManager.this, null, "Synchronous processing timeout.");
                        }
                    }
                }
            }, timeout);
        }

        /**
         * Handles the three states. ACK is checked against the local member list and answered with
         * RESPONSE to all available peers, not only the sender. RESPONSE counts only on the owner
         * and is ignored elsewhere. DONE marks the handshake done and dispatches onStart.
         */
        private void onReceivedSyncPacket(SyncData syncData, Peer peer, Room room) {
            PNLog.i(LogFilter.MATCHSYNC, new StringBuffer().append("Received synchronize data packet from ").append(peer.toStringAddress()).append(". State is ").append(syncData.state).toString());
            if (syncData.state == SyncData.SyncState.ACK) {
                // A mismatched list is only logged and gets no RESPONSE, so the owner never
                // reaches its count and the timeout reports failure.
                if (hasSameMemberList(syncData.members) == false) {
                    PNLog.e("Not same room information.");
                } else {
                    // Reuses the received object, so the RESPONSE carries the same member text
                    // back.
                    syncData.state = SyncData.SyncState.RESPONSE;
                    sendSyncDataToAvailablePeers(syncData);
                }
            } else if (syncData.state == SyncData.SyncState.RESPONSE && currentRoom.isOwner()) {
                // Each member answers every ACK it gets, the other members' too, so only a
                // member's first RESPONSE counts.
                receivedSyncResponsePeers.add(peer);

                // The peers map includes this device, so the owner needs peers minus one
                // responding members. With 4 peers it broadcasts DONE once the 3rd member has
                // answered. The set is cleared only in startSynchronizationProcess.
                if ((currentRoom.getPeers().size() - 1) == receivedSyncResponsePeers.size()) {
                    PNLog.i(LogFilter.MATCHSYNC, new StringBuffer().append("Received SyncResponse Packet from all room members.").toString());
                    // The start time is the owner's clock in seconds as a double, for example
                    // 1500.25 for 1500250 ms.
                    syncData.state = SyncData.SyncState.DONE;
                    syncData.startTime = System.currentTimeMillis() / 1000.0;
                    sendSyncDataToAvailablePeers(syncData);

                    // The owner is not among its own available peers, so it feeds the same DONE
                    // object back through this method after a short delay and takes the DONE
                    // branch like every member.
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            onReceivedSyncPacket(syncData, peer, room);
                        }
                    }, SEND_SYNC_DONE_TO_MYSELF_DELAY_TIME_MSEC);
                    return;
                }
            } else if (syncData.state == SyncData.SyncState.DONE) {
                if (LogFilter.MATCHSYNC.IsEnabled()) {
                    Peer hostPeer = getHostPeer(getPeersMap().values());
                    // FOR LOGGING.
                    StringBuffer logBuffer = new StringBuffer();
                    // The cast applies before the multiplication, so fractional seconds are
                    // dropped: 1500.25 s logs as 1500000 ms.
                    logBuffer.append("Server Time:").append((long) syncData.startTime * 1000L).append("ms.\u00A5n");
                    logBuffer.append("Diff Time:").append(hostPeer.getSubDeviceTime()).append("ms.\u00A5n");
                    logBuffer.append("Device Time:").append(System.currentTimeMillis()).append("ms.");
                    PNLog.d(LogFilter.MATCHSYNC, logBuffer.toString());
                }

                // Do not calling method "onReceivedSyncPacket" again.
                // Do not sending Sync Packets again.
                // Send Edge-Sync-Message by main UI thread.
                hasSyncDonePackatReceived = true;
                // onStart is posted to mainHandler, so listeners get it on the handler's thread,
                // not the receiving thread.
                callGameSessionListenerStart(InternetMatchManager.this);
            }
        }

        /**
         * Each peer gets its own packet addressed to its address and UDP port, sent through that
         * peer's reliable connector; this device and peers not connecting are skipped.
         */
        private void sendSyncDataToAvailablePeers(SyncData syncData) {
            for (InternetMatchPeer p : getAvailablePeers()) {
                P2PPacket packet = UDPPacketUtil.CreateSyncPacket(syncData, p.getAddress(), p.getUdpPort());
                p.getReliableConnector().send(packet);
            }
        }

        /**
         * The text is "GarbevanSynchronousPacket" followed by ":userId" for each peer, in peers-map
         * insertion order.
         */
        private String createMemberListPacketText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GarbevanSynchronousPacket");
            for (InternetMatchPeer peer : getPeersMap().values()) {
                buffer.append(":").append(peer.getUser().getUserId());
            }
            return buffer.toString();
        }

        /**
         * Compares element by element, so the same members in another order do not match.
         * "GarbevanSynchronousPacket:10:20" and "GarbevanSynchronousPacket:20:10" differ.
         */
        private boolean hasSameMemberList(String recievedMemberList) {
            // Builds the local list at the moment the ACK is handled, so a member joining or
            // leaving in between makes the lists differ.
            String[] myMembers = createMemberListPacketText().split(":");
            String[] receivedMembers = recievedMemberList.split(":");
            return Arrays.equals(myMembers, receivedMembers);
        }
    }

    /**
     * One shared instance, so the handshake state is the same whichever peer's connector delivers
     * a packet.
     */
    private ReliableConnectorListenerImpl reliableConnectorListener = new ReliableConnectorListenerImpl();

    /**
     * Registers under the class's string form as key, so a second registration with that key would
     * be the same slot.
     */
    private InternetMatchManager() {
        TCPBackChannel.getInstance().setTCPEventListener(InternetMatchManager.class.toString(), this);
    }
    
    public synchronized static InternetMatchManager getInstance(){
        return instance;
    }
    
    /**
     * Reused scratch list for unpacked packets, cleared at the start of each onReceiveFromPeer and
     * recycled in its finally, so calls to that method must not overlap.
     */
    private ArrayList<P2PPacket> recyclePackets = new ArrayList<P2PPacket>();
    /**
     * Returns the room's live map, which setPeers mutates; keys are (UDP port, address) pairs, and
     * onReceiveFromPeer builds its lookup key in that order.
     */
    private LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchPeer> getPeersMap() {
        return currentRoom != null ? currentRoom.getPeers() : new LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchPeer>();
    }

    /**
     * Builds a new list leaving out the self peer, matched by reference, and any peer whose
     * connector is not marked connecting.
     */
    private Collection<InternetMatchPeer> getAvailablePeers() {
        List<InternetMatchPeer> availablePeers = new ArrayList<InternetMatchPeer>();
        Peer self = UDPController.getSelfPeer();
        for (InternetMatchPeer p : getPeersMap().values()) {
            if (p != self && p.isConnecting()) {
                availablePeers.add(p);
            }
        }
        return availablePeers;
    }

    /**
     * Stops loops only on peers marked connecting and leaves their connecting flags as they are.
     */
    private void stopAllReliableConnectors() {
        for (InternetMatchPeer peer : getPeersMap().values()) {
            if (peer.isConnecting()) {
                peer.getReliableConnector().stopLoop();
            }
        }
    }

    /**
     * Matches by address and port rather than by reference, so a peer object other than the one in
     * the map can be used.
     */
    void stopReliableConnector(InternetMatchPeer myPeer) {
        for (InternetMatchPeer peer : getPeersMap().values()) {
            // Peers are matched by address and UDP port. The first connecting peer there is
            // stopped.
            if (myPeer.getAddress().equals(peer.getAddress()) && myPeer.getUdpPort() == peer.getUdpPort()) {
                if (peer.isConnecting()) {
                    PNLog.d(LogFilter.GAME_SESSION, "stopReliableConnector. " + myPeer.toString());
                    peer.getReliableConnector().stopLoop();
                    break;
                }
            }
        }
    }

    /**
     * 現在の部屋を取得します
     */
    public InternetMatchRoom getInternetMatchRoom() {
        return currentRoom;
    }

    /**
     * 現在の部屋を設定します
     */
    public void setInternetMatchRoom(InternetMatchRoom room) {
        this.currentRoom = room;
    }
    
    /**
     * roomIdを指定して部屋に入り、ペアリングを行います。
     */
    public void joinRoom(final String roomId, final JoinRoomListener listener) {
        // Fetches memberships, adds them to the current room and then pairs with as many members
        // as the room now holds; the room must already be set, since it is dereferenced in the
        // success path.
        RoomManager.fetchMemberships(roomId, new RoomManager.MembershipsListener() {
            @Override
            public void onSuccess(List<Membership> memberships) {
                InternetMatchManager.getInstance().getInternetMatchRoom().addMembershipFromList(memberships);
                new PairingManager().start(InternetMatchManager.getInstance().getInternetMatchRoom().getRoomMembers().size(),
                		new PairingManager.PairingManagerListener() {
                    @Override
                    public void onFinish() {
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(String message) {
                        listener.onPairingFailed(new Throwable(message));
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                listener.onfetchMembershipsFailed(error);
            }
        });
    }

    /**
     * Returns the first owner in iteration order, or null when no peer is the owner.
     */
    private InternetMatchPeer getHostPeer(Collection<InternetMatchPeer> peers) {
        for (InternetMatchPeer p : peers) {
            if (p.isOwner()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Posting makes matchStartTime and onStart happen together on the handler thread; mainHandler
     * must already exist, which the inner startSynchronizationProcess ensures.
     */
    private void callGameSessionListenerStart(final GameSession session) {
        mainHandler.post(new Runnable() {
            public void run() {
                matchStartTime = System.currentTimeMillis();
                callGameSessionListenerOnStart(session);
            }
        });
    }

    /**
     * Goes through the target's reliable connector, whose loop is started in
     * startSynchronizationProcess.
     */
    private void sendReliable(byte[] data, InternetMatchPeer target) {
        P2PPacket p2p = UDPPacketUtil.CreateReliableDataPacket(data, target.getAddress(), target.getUdpPort());
        target.getReliableConnector().send(p2p);
    }

    /**
     * Bypasses the connector and writes one datagram straight to udpConnection, so it needs
     * onAvailable to have run.
     */
    private void sendUnreloable(byte[] data, InternetMatchPeer target) {
        UDPPacket udpPacket = UDPPacketUtil.CreateUnreliableDataPacket(data, target.getAddress(), target.getUdpPort());
        udpConnection.sendUDPPacket(udpPacket);
    }


    // Sending target peer (unicast).
    public boolean sendWithType(byte[] data, InternetMatchPeer target, MatchSession.ConnectionType connectionType) {
        PNLog.i(LogFilter.GAME_SESSION, "send(byte[] data, Peer target, int type)");
        boolean succesfulToTry = true;
        switch (connectionType) {
            case Reliable:
                sendReliable(data, target);
                break;
            case Unreliable:
                sendUnreloable(data, target);
                break;
            default:
            	succesfulToTry = false;
                break;
        }
        return succesfulToTry;

    }

    /**
     * Stops heartbeats by address and port for every peer in the room, including this device's
     * entry.
     */
    public void stopAllHeartbeat() {
        if (currentRoom != null) {
            for (InternetMatchPeer peer : currentRoom.getPeers().values()) {
                HeartbeatManager.getInstance().stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());
            }
        }
    }

    @Override
    public Collection<GameSessionListener> getGameSessionListeners() {
        return gameSessionListeners.values();
    }

    private void callGameSessionListenerOnStart(GameSession session) {
        for (GameSessionListener listener : getGameSessionListeners()) {
            listener.onStart(session);
        }
    }

    @Override
    public void registerGameSessionListener(String key, GameSessionListener listener) {
        gameSessionListeners.put(key, listener);
    }

    @Override
    public void removeListener(String key) {
        gameSessionListeners.remove(key);
    }

    @Override
    public void removeAllListener() {
        gameSessionListeners.clear();
    }
    
    @Override
    public List<Peer> getPeers() {
        // Returns a copy, so changing the list leaves the room untouched.
        return new ArrayList<Peer>(getPeersMap().values());
    }
    
    @Override
    public List<InternetMatchPeer> peerList() {
        List<InternetMatchPeer> peerList = new ArrayList<InternetMatchPeer>(getPeersMap().values());
        // Sorts ascending by joined number; Collections.sort is stable, so peers with equal
        // numbers keep map order.
        Collections.sort(peerList, new Comparator<Peer>() {
            @Override
            public int compare(Peer object1, Peer object2) {
                int ret = 0;
                if (object1.getJoinedNumber() < object2.getJoinedNumber()) {
                    ret = -1;
                } else if(object1.getJoinedNumber() > object2.getJoinedNumber()) {
                    ret = 1;
                }
                return ret;
            }
        });
        return peerList;
    }
    
    public void setPeers(Map<Pair<Integer, InetAddress>, InternetMatchPeer> peers) {
        // Replaces the room's map contents; with no room both calls act on separate throwaway maps
        // and the peers are lost.
        getPeersMap().clear();
        getPeersMap().putAll(peers);
    }

    @Override
    public void startSynchronizationProcess() {
        // Starts a loop for every peer in the map, including this device, and marks each
        // connecting before the flag is set, so spinning receivers continue only once the
        // connectors run.
        for (InternetMatchPeer peer : getPeersMap().values()) {
            peer.getReliableConnector().startLoop(udpConnection);
            peer.setIsConnecting(true);
        }
        hasSynchronizationProcessStarted = true;

        for (GameSessionListener listener : getGameSessionListeners()) {
            listener.onAvailable(this);
        }

        reliableConnectorListener.startSynchronizationProcess();
    }

    @Override
    public int getLobbyId() {
        // Stays -1 when there is no controller or no current lobby.
        int lobbyId = -1;

        if (GarbevanController.getInstance() != null) {
            if (GarbevanController.getInstance().getCurrentLobby() != null) {
                lobbyId = GarbevanController.getInstance().getCurrentLobby().getId();
            }
        }

        return lobbyId;
    }
    
    @Override
    public void disconnect() {
    }

    @Override
    public void disconnectPeer(Peer peer) {
        PNLog.i(LogFilter.GAME_SESSION, "Disconnect [" + peer.toString() + "]");
        // Peers of other types are only logged; for internet peers the connector is stopped before
        // listeners hear of the disconnect.
        if (peer instanceof InternetMatchPeer) {
            final InternetMatchPeer internetMatchPeer = (InternetMatchPeer) peer;
            stopReliableConnector(internetMatchPeer);
            for (GameSessionListener listener : gameSessionListeners.values()) {
                listener.onDisconnect(this, internetMatchPeer);
            }
        }
    }

    @Override
    public boolean isInternetMatch() {
        return true;
    }

    @Override
    public boolean send(byte[] data, Collection<Peer> targets, MatchSession.ConnectionType connectionType) {
        // Skips targets that are not internet peers and the one matching this device's address and
        // port. True if any send was handed off: targets [self, A] with Reliable give true, [self]
        // alone gives false.
        boolean successfulSended = false;
        if (data == null) {
            PNLog.e("Data is invalid."); 
        } else if (targets == null) {
            PNLog.e("Data is invalid.");
        } else {
            InternetMatchPeer selfPeer = UDPController.getSelfPeer(); 
            for (Peer p : targets) {
                if (p instanceof InternetMatchPeer) {
                    InternetMatchPeer target = (InternetMatchPeer) p;
                    // Every target but this device (same UDP port and address) is sent to.
                    if (selfPeer.getUdpPort() != target.getUdpPort() || !selfPeer.getAddress().equals(target.getAddress())) {
                        successfulSended |= sendWithType(data, target, connectionType);
                    }
                }
            }
        }

        return successfulSended;
    }

    @Override
    public boolean send(byte[] data, MatchSession.ConnectionType connectionType) {
        // Same as the targeted send but over every peer in the room, again skipping this device.
        boolean successfulSended = false;
        if (data == null) { 
            PNLog.e("Data is invalid.");
        } else {
            InternetMatchPeer selfPeer = UDPController.getSelfPeer();
            for (InternetMatchPeer p : getPeersMap().values()) {
                if (selfPeer.getUdpPort() != p.getUdpPort() || !selfPeer.getAddress().equals(p.getAddress())) {
                    successfulSended |= sendWithType(data, p, connectionType);
                }
            }
        }
        return successfulSended;
    }
    
    @Override
    public void finishMatch(GameSet gameSet) throws IllegalArgumentException {
        if (gameSet == null) {
            // A null set is rejected before any listener is told.
            throw new IllegalArgumentException("Invalid argument. gameSet is null.");
        }
        PNLog.i(LogFilter.GAME_SESSION, "finishMatchWithResult. " + gameSet.toString());
        for (GameSessionListener gameSessionListener : gameSessionListeners.values()) {
            gameSessionListener.onMatchFinished(gameSet);
        }
    }
    
    @Override
    public void closeGameSession() {
        // Internal session closing job.
        PNLog.i(LogFilter.GAME_SESSION, "endMatch.");
        // Heartbeats and connectors are stopped before listeners are told of the close; listeners
        // and the room are kept.
        stopAllHeartbeat();
        stopAllReliableConnectors();

        for (GameSessionListener gameSessionListener : gameSessionListeners.values()) {
            gameSessionListener.onGameSessionClosed();
        }
    }
    
    @Override
    public long getElapsedTimeMillis() {
        // Before onStart has run, matchStartTime is zero, so this returns the full current epoch
        // time in milliseconds.
        return System.currentTimeMillis() - matchStartTime;
    }
    
	@Override
	public void onAvailable(UDPConnection connection) {
		// Must be delivered before startSynchronizationProcess, which passes this connection to
		// each reliable connector.
		udpConnection = connection;
	}

	@Override
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
		// Clearing at entry drops packets left over from the previous call, which its finally has
		// already recycled.
		recyclePackets.clear();
        try {
            // Unknown senders are dropped, so packets count only from addresses and ports already
            // in the room's map.
            InternetMatchPeer senderPeer = InternetMatchManager.this.getPeersMap().get(Pair.create(packet.port, packet.ipv4));
            if (senderPeer == null) {
                PNLog.w("Invalid packet from unregistered peer. key is " + packet.ipv4 + ":" + packet.port);
                return;
            }

            // A sender whose connector is not running is dropped, and the log lists every room
            // peer's address for comparison.
            if (senderPeer.isConnecting() == false) {
                StringBuffer sb = new StringBuffer();
                sb.append("Invalid packet from already disconnected ").append(senderPeer.toStringAddress()).append(". ");
                for (InternetMatchPeer peer : InternetMatchManager.this.getPeersMap().values()) {
                    sb.append("Connecting ").append(peer.toStringAddress()).append(". ");
                }
                PNLog.e(sb.toString());
                return;
            }

            // One datagram can hold several P2P packets; all are appended to recyclePackets and
            // handled in order.
            P2PPacket.blockUnpack(packet.data, packet.length, recyclePackets);
            for (P2PPacket pk : recyclePackets) {
                // Flag slots: 3 = send type, 2 = command, 0 = type.
                final int sendType = P2PPacket.getFlag(pk.theFlag, 3);
                final int command = P2PPacket.getFlag(pk.theFlag, 2);
                final int type = P2PPacket.getFlag(pk.theFlag, 0);

                // Send type reliable goes through the sender's reliable connector. unreliable with
                // commandUser and type dataData is delivered straight to listeners.
                if (sendType == P2PPacket.reliable) {
                    PNLog.d(LogFilter.GAME_SESSION, "Get Reliable Data.");
                    // The listener is set before each reliable packet, so user data and sync
                    // packets from that connector reach ReliableConnectorListenerImpl.
                    senderPeer.getReliableConnector().setListener(reliableConnectorListener);
                    senderPeer.getReliableConnector().recv(type, pk, senderPeer);
                } else if (sendType == P2PPacket.unreliable &&
                        command == P2PPacket.commandUser &&
                        type == P2PPacket.dataData) {
                    PNLog.d(LogFilter.GAME_SESSION, "Get Unreliable Data.");
                    for (GameSessionListener listener : gameSessionListeners.values()) {
                        listener.onReceive(InternetMatchManager.this, pk.getTrimmedData(), senderPeer);
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable is logged and swallowed, and the finally still recycles every unpacked
            // packet.
            PNLog.e(e);
        } finally {
            for (P2PPacket p : recyclePackets) {
                p.recycle();
            }
        }
	}
	
	@Override
	public void onReceiveFromServer(UDPPacket packet, UDPConnection connection) {
		//NOT IMPLEMENTS.
	}
	
	@Override
	public void onError(Exception error) {
		PNLog.e(error);
	}
	
	@Override
	public void onReceivedMatchStartPacket() {
		// マッチング完了時の処理
		startSynchronizationProcess();
		// Synchronization starts before the room listener is told the match will begin, and it
		// runs even without a controller.
		if (GarbevanController.getInstance() != null) {
		    GarbevanController.getInstance().getRoomUpdateListener().onMatchWillSoonBegin();
		}
	}
	
    @Override
    public void onJoinedUser(InternetMatchPeer membership) {
        PNLog.i(LogFilter.TCP, "TCP Event callback. onJoinedUser. peer:" + membership.getUser().getUsername());
        // Goes through the singleton's room, which must be set or this throws.
        getInstance().currentRoom.addMembershipFromPeer(membership);
    }

    @Override
    public void onLeaveUser(InternetMatchPeer membership) {
        PNLog.i(LogFilter.TCP, "TCP Event callback. onLeaveUser");
    }

    @Override
    public void onMatchFinish(boolean isShowNotification, int changePoint, int newPoint) {
        GarbevanController pnController = GarbevanController.getInstance();
        // Does nothing unless the notification flag is set; then every session peer is given the
        // same change point keyed by username, and newPoint appears only in the notification.
        if (isShowNotification) {
            MatchManager.showGradeNotif(changePoint, newPoint);
            if (pnController.getGameSessionListener() != null &&
                pnController.getGameSession() != null) {
                GameSet set = new GameSet();
                for (Peer peer : pnController.getGameSession().getPeers()) {
                    set.setGradePoint(peer.getUser().getUsername(), changePoint); 
                }
                pnController.getGameSessionListener().onMatchFinished(set);
            } else {
                PNLog.w("Match has been finished.");
            }
        }
    }

    @Override
    public void onMatchStartFailed(String error) {
        PNLog.i(LogFilter.TCP, "onMatchStartFailed. error is " + error);
        // Only the exact "timeout" message notifies the room listener and deletes the current
        // room; any other error is only logged.
        if (error != null && error.equals("timeout")) {
            GarbevanController.getInstance().getRoomUpdateListener().onMatchStartTimeout();
            RoomManager.deleteRoom(GarbevanController.getInstance().getCurrentRoom().getRoomId(),  new RoomManager.DeleteRoomListener() {
                @Override
                public void onSuccess() {
                    PNLog.d(LogFilter.GAME_SESSION, "Deleted room successfully.");
                }

                @Override
                public void onFailure(Throwable error) {
                    PNLog.w("Failed to delete room: " + error);
                }
            });
        }
    }

    @Override
    public void onMatchStartSuccess(final String value) {
        PNLog.i(LogFilter.TCP, "onMatchStartSuccess. value is " + value);
        // A null value is ignored; otherwise the match start result is only logged, never passed
        // to listeners.
        if (value == null) {
            return;
        }
        MatchManager.start(value, new MatchManager.MatchListener() {
            @Override
            public void onSuccess(Match match) {
                PNLog.d(LogFilter.GAME_SESSION, "Match is started successfully.");
            }

            @Override
            public void onFailure(Throwable error) {
                PNLog.w("Failed to start match: " + error);
            }
        });
    }

    @Override
    public void onUpdateJoinedUsers() {
        PNLog.i(LogFilter.TCP, "TCP Event callback. onUpdateJoinedUsers");
        GarbevanController pnController = GarbevanController.getInstance();
        // Forwarded only when a room update listener is registered.
        if (pnController.getRoomUpdateListener() != null) {
            pnController.getRoomUpdateListener().onUpdateRoomMembers();
        }
    }
    
    @Override
    public void onDisconnect(String message) {
        // drop this event in this controller.
    }

    @Override
    public void onError(String message) {
        PNLog.e("onError has been called. " + message);
    }

    @Override
    public void onSessionDelete(String message) {
    }
}
