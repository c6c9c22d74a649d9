/*
 * Drives UDP pairing between match peers. It asks a rendezvous server to pair this device with
 * each room member, punches through to the endpoint the server returns, measures round-trip times
 * and reports them back so the server can confirm or fail the pair. Server replies arrive in
 * onReceiveFromServer and peer datagrams in onReceiveFromPeer, and both dispatch on a JSON "do" or
 * "for" command. State is shared through the room's pairing table, keyed by public session id, and
 * through the singleton's listener, handler and timeout fields. onAvailable must run first, since
 * it supplies the connection and the main-looper handler that deferred sends and server-reply
 * callbacks use.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.GameSessionListener;
import com.garbevan.InternetMatchPeer;
import com.garbevan.InternetMatchRoom;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Peer;
import com.garbevan.User;
import com.garbevan.api.match.PairingListener;
import com.garbevan.api.match.internet.HeartbeatManager;
import com.garbevan.api.match.internet.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPController implements UDPConnectionServiceListener {

	/**
	 * Command names carried in the "do" field of JSON exchanged directly between peers while
	 * punching; "p2p.punch.start" instead arrives from the server.
	 */
	private static final String P2P_PUNCH_START		= "p2p.punch.start";
	private static final String P2P_PUNCH_REQUEST	= "p2p.punch.request";
	private static final String P2P_PUNCH_RESPONSE	= "p2p.punch.response";
	private static final String P2P_PUNCH_JAB		= "p2p.punch.jab";
	
	/**
	 * Server-side pairing commands. "pair.report" and "pair.delete" are sent as a space-separated
	 * text prefix, while server replies carry these names in "do" or, for deletion, in "for".
	 */
	private static final String PAIR_DONE			= "pair.done";
	private static final String PAIR_FAIL			= "pair.fail";
	private static final String PAIR_REPORT			= "pair.report";
	private static final String PAIR_DELETE			= "pair.delete";
	
	/**
	 * Timing for one pairing: requests start 2000 ms after the jab and the 8 requests go out 300
	 * ms apart, the last at 4100 ms. The report is sent at 8000 ms, which is the request count
	 * read as seconds, and the listener times out after 15000 ms.
	 */
	private static final int	HEARTBEAT_INTERVAL_MSEC				= 1000;
	private static final int	NUM_OF_REQUEST_PACKET_TO_SEND		= 8;
	private static final int	REQUEST_PACKET_RETRY_INTERVAL_MSEC	= 300;
	private static final int	PAIRING_TIMEOUT_MSEC				= 15000;
	
	/**
	 * Created lazily on first use; it holds the connection, handler and listener that every
	 * pairing run shares.
	 */
	private static UDPController instance;
	/**
	 * Exclusive upper bound on the average RTT in milliseconds. With the default of 0 no measured
	 * average passes, so a pair is only reported after setRttThreshold sets a positive value.
	 */
	private static int rttThreshold = 0;
	private Handler mHandler;
	private PairingListener mPairingListener;
	private UDPConnection  mUDPConnection;
	/**
	 * Static and shared; it is read when answering punch requests and when dropping a done pair
	 * whose endpoint equals this device's own.
	 */
	private static InternetMatchPeer mSelfPeer;
	/**
	 * Cleared when the server reports done or fail, so the pending timeout stays silent; it is set
	 * back to true at each pair start.
	 */
	private boolean mIsPairingTimeout = true;
	/**
	 * Incremented on each pairing run. Each timeout captures the run it was started in and reports
	 * only while the count is unchanged, so timers from older runs are ignored.
	 */
	private int mPairingRun = 0;

	private UDPController() {
	}

	public static UDPController getInstance() {
		if ( instance == null )
			instance = new UDPController();
		return instance;
	}
	
	public void setRttThreshold(int threshold){
		UDPController.rttThreshold = threshold;
	}
	
	public static void setSelfPeer(InternetMatchPeer peer) {
		// Stamps the peer with this session's id, which is how the self peer is matched by public
		// session.
		mSelfPeer = peer;
		mSelfPeer.getUser().publicSessionId = GarbevanCore.getInstance().getSessionID();
	}
	public static InternetMatchPeer getSelfPeer() {
		return mSelfPeer;
	}

	/**
	 * Sends one "pair.delete <session> <id> <id>..." message listing every pairing that got an id
	 * from the server, and repeats it after 500 ms. The pairing table is then emptied even when no
	 * connection exists. For example, two pairings with ids "a" and "b" give "pair.delete S a b".
	 * mHandler comes from onAvailable, which must have run before anything is sent.
	 */
	public void deletePairing(String myPrivateSession){
		
		PNLog.i(LogFilter.PAIRING, "UDPController:deletePairing");	
		
		Collection<Pairing> pairingTable = InternetMatchManager.getInstance().getInternetMatchRoom().valuesPairingTable();
		if(mUDPConnection != null){
			StringBuffer ids = new StringBuffer();
			boolean needDelete = false;
			
			// A pairing without an id never received the server's punch start, so there is nothing
			// for the server to delete.
			for(Pairing p : pairingTable){
				if(p.pairingID != null){
					ids.append(" " + p.pairingID);
					needDelete = true;
				}
			}
			if(needDelete){
				
				String message = PAIR_DELETE + " " + myPrivateSession + ids.toString();
				mUDPConnection.sendMessageToServer(message);
				
				// Send the deleting message once more after a short delay.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mUDPConnection.sendMessageToServer(message);
					}
				}, 500);
			}
		}
		pairingTable.clear();
	}
	
	/**
	 * Synchronized on the instance, which is the same lock the posted callbacks take before
	 * reading the listener.
	 */
	public synchronized void setPairingListener(PairingListener pairingListener) {
		mPairingListener = pairingListener;
	}
	
	/**
	 * Send and internal start pairing message to server.
	 * @param pairingListener not used
	 * @return false if an error occurred, or true
	 */
	public boolean sendPairStartMessageToServer(PairingListener pairingListener) {

		// Each call starts a new run: the table is cleared and the run counter bumped, which
		// silences timeouts still pending from the previous call. The value returned is that of
		// the last member messaged, or true when there is no other member.
		InternetMatchRoom room = InternetMatchManager.getInstance().getInternetMatchRoom();
		room.clearPairingTable();
		mPairingRun++;
		
		boolean result = true;
		PNLog.d(LogFilter.PAIRING, new StringBuffer()
				.append("UDPController::StartPairing(). Current Member number : ")
				.append(room.getRoomMembers().size())
				.toString());
		for (InternetMatchPeer peer : room.getRoomMembers()) {
			PNLog.d(LogFilter.PAIRING, new StringBuffer()
					.append("StartPairing. Curent Member Id : ")
					.append(peer.getUser().getUserId()).toString());
			// Skips this device's own user, so pair.start goes only to the other members.
			if(GarbevanController.getInstance().getCurrentUser().getUserId() != peer.getUser().getUserId()){
				result = sendPairStartMessageToServer(GarbevanCore.getInstance().getSessionID(), peer);
			}
		}
		return result;
	}
	
	/**
	 * Sends "pair.start <mySession> <opponentPublicSession>" for one opponent after checking, in
	 * order, that a connection, a room and a listener exist. If any is missing, it logs an error
	 * and returns false without sending. On success the opponent is entered in the pairing table
	 * under its public session id, where the server's punch-start and done replies look it up.
	 */
	private boolean sendPairStartMessageToServer(String myPrivateSessionID, InternetMatchPeer opponent) {
		boolean result = false;
		if (mUDPConnection == null) {
			PNLog.e("UDP connection is not available.");
		} else if (InternetMatchManager.getInstance().getInternetMatchRoom() == null) {
			PNLog.e("Room instance is not setted.");
		} else if (mPairingListener == null) {
			PNLog.e("Listener instance is not setted.");
		} else {
			// Timeout timer: only a timer of the current run reports.
			mIsPairingTimeout = true;
			// Each opponent gets its own 15000 ms timer, but all timers share one flag and one run
			// number, so a single done or fail disarms them all. The no-argument Handler binds to
			// the calling thread's Looper, so this must be called from a thread that has one.
			final int run = mPairingRun;
			Handler timeout_handler = new Handler();
			timeout_handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mIsPairingTimeout && run == mPairingRun) {
						if (mPairingListener != null) {
							PNLog.w("Pairing Timeout. Call onFailure");
							mPairingListener.onFailure("Pairing failed.");
						} else {
							PNLog.w("unset pairingListener");
						}
					}
				}
			}, PAIRING_TIMEOUT_MSEC);
			
			Pairing pair = new Pairing();
			pair.peer = opponent;
			InternetMatchManager.getInstance()
			            .getInternetMatchRoom()
			            .putToPairingTable(pair.peer.getUser().publicSessionId, pair);
			PNLog.i(LogFilter.PAIRING, new StringBuffer()
					.append("Put sessionID to pairing table. ").append(pair.peer.getUser().publicSessionId).toString());
			
			String message = "pair.start" + " " + myPrivateSessionID + " " + pair.peer.getUser().publicSessionId;
			mUDPConnection.sendMessageToServer(message);
			
			if(LogFilter.PAIRING.IsEnabled()) {
				StringBuffer log = new StringBuffer();
				log.append("PrivateSession : ").append(String.valueOf(myPrivateSessionID))
				   .append(" PublicSession : ").append(String.valueOf(pair.peer.getUser().publicSessionId))
				   .append(" Address : ").append(pair.peer.getAddress())
				   .append(":").append(pair.peer.getUdpPort());
			
				PNLog.i(LogFilter.PAIRING, log.toString());
			}
			result = true;
		}
		return result;
	}

	/**
	 * Receive UDPConnection object when UDPConnectionService is connected.
	 */
	@Override
	public void onAvailable(UDPConnection connection) {
		PNLog.i(LogFilter.PAIRING, "UDPController:onAvailable");
		// Receiving instance of UDPConnection.
		mUDPConnection = connection;
		// Created once, on the main looper; later connections keep it. Server-reply callbacks and
		// delayed sends are posted to it.
		if (mHandler == null ){
			mHandler = new Handler(Looper.getMainLooper());
		}
	}

	@Override
	public void onError(Exception e) {
		PNLog.i(LogFilter.PAIRING, "UDPController:onError");
		e.printStackTrace();
	}

	@Override
	public void onReceiveFromServer(UDPPacket packet, UDPConnection connection) {
		
		try {
			// Server replies are UTF-8 JSON, and only the first packet.length bytes of the buffer
			// are decoded. The logged copy is cut to at most packet.length characters.
			JSONObject json = new JSONObject(new String(packet.data, 0, packet.length, "UTF-8"));
			PNLog.i(LogFilter.PAIRING, new StringBuffer()
					.append("onReceiveFromServer : ")
					.append(json.toString().substring(0, Math.min(packet.length, json.toString().length()))).toString());
			
			// "do" is checked first, so a message carrying both fields is handled as a do-command.
			// Unknown do values, and for-values other than pair.delete, are ignored without
			// logging.
			final String doCommand = json.optString("do", null);
			final String forCommand = json.optString("for", null);
			
			if(doCommand != null){
				if(doCommand.equals(P2P_PUNCH_START)){
					onReceiveP2PPunchStartFromServer(json);
				}else if(doCommand.equals(PAIR_FAIL)) {
					onReceivePairFailFromServer(json);
				}else if(doCommand.equals(PAIR_DONE)) {
					onReceivePairDoneFromServer(json);
				}
			} else if (forCommand != null) {
				if(forCommand.equals(PAIR_DELETE)) {
					onReceivePairDeleteFromServer(json);
				}
			} else if (doCommand == null && forCommand == null) {
				String message = json.optString("detail", "none");
				PNLog.e(new StringBuffer().append("onReceiveFromServer. Invalid message. detail is \"").append(message).append("\"").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the server telling both sides to punch. The opponent's public endpoint is registered
	 * with FireWall, the matching pairing is reused or created, and the server's pair id is
	 * stored. Punching then starts, and the listener hears onStartPairing on the main thread.
	 */
	private void onReceiveP2PPunchStartFromServer(JSONObject json){
		PunchStartModel request = new PunchStartModel(json);
		PNLog.d(LogFilter.PAIRING, request.toString());
		
		InetAddress endPointInetAddress = null;
		try {
			endPointInetAddress =  InetAddress.getByName(request.opponent.endpointIP);
		} catch (UnknownHostException e) {
			PNLog.e(e);
		}
		FireWall.registerClientAddress(endPointInetAddress, request.opponent.endpointPort);
		
		Pairing pair = InternetMatchManager.getInstance().getInternetMatchRoom().getFromPairingTable(request.opponent.sessionId);
		// No entry means the opponent, not this device, sent pair.start, so a pairing is built
		// from the server's endpoint and session id alone.
		if(pair == null){
			InternetMatchPeer peer = new InternetMatchPeer().setUser(new User());
			peer.setAddress(endPointInetAddress);
			peer.setUdpPort(request.opponent.endpointPort);
			peer.getUser().publicSessionId = request.opponent.sessionId;
			pair = new Pairing();
			pair.peer = peer;
			InternetMatchManager.getInstance().getInternetMatchRoom().putToPairingTable(request.opponent.sessionId, pair);		
			PNLog.i(LogFilter.PAIRING, new StringBuffer()
					.append("Put to pairing Table. ").append(request.opponent.sessionId).toString());
		}else{
			// Update the opponent's address and port with the endpoint from the server.
			pair.peer.setAddress(endPointInetAddress);
			pair.peer.setUdpPort(request.opponent.endpointPort);
		}
		// Stored so deletePairing and the later report can name this pair to the server.
		pair.pairingID = request.pairId;
		startPairing(pair, mUDPConnection, mHandler);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (UDPController.this) {
					if (mPairingListener != null) {
						mPairingListener.onStartPairing();
					}
				}
			}
		});
	}
	
	/**
	 * Removes the pairing named by "with" and posts onFailure to the main thread. A missing "with"
	 * is logged, and the failure is still posted.
	 */
	private void onReceivePairFailFromServer(JSONObject json){
		PNLog.w(new StringBuffer().append("Failed... ").append(json.toString()).toString());
		try {
			InternetMatchManager.getInstance().getInternetMatchRoom().removeFromPairingTable(json.getString("with"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIsPairingTimeout = false; // Pairing has ended, so the timeout must not notify
				synchronized (UDPController.this) {
					if (mPairingListener != null) {
						mPairingListener.onFailure("Pairing failed.");
					}
				}
			}
		});
	}

	/**
	 * Looks up the pairing for the "with" session on the main thread. A match whose address or
	 * port differs from this device's own goes to onSuccess and gets a heartbeat; a missing entry
	 * is reported as a failure. A match equal to the self peer is dropped without a callback,
	 * which leaves the timeout armed.
	 */
	private void onReceivePairDoneFromServer(JSONObject json) {
		final String opponentPublicSession = json.optString("with", "");
		PNLog.d(LogFilter.PAIRING, new StringBuffer()
				.append("opponent Public Session ID : ")
				.append(opponentPublicSession)
				.toString());
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (UDPController.this) {
					// A quick match's owner waits with no pairing listener, yet its peers are watched too.
					if (InternetMatchManager.getInstance().getInternetMatchRoom() != null) {
						Pairing pairing = InternetMatchManager.getInstance()
							.getInternetMatchRoom()
							.getFromPairingTable(opponentPublicSession);

						if (pairing != null) {
							InternetMatchPeer peer = pairing.peer;
							final InternetMatchPeer self = getSelfPeer();
							if (self.getUdpPort() != peer.getUdpPort() ||
								!self.getAddress().equals(peer.getAddress())) {
								PNLog.d(LogFilter.PAIRING, new StringBuffer()
										.append("Found pair. ")
										.append(peer.toString()).toString());
								mIsPairingTimeout = false; // Pairing has ended, so the timeout must not notify
								if (mPairingListener != null) {
									mPairingListener.onSuccess(peer);
								}
								
								// Remove the peer when the heartbeat reports a disconnect.
								HeartbeatManager.getInstance().registerHeartbeatManagerListener(new HeartbeatManager.HeartbeatManagerListener() {
									@Override
									public void onDisconnect(InternetMatchPeer peer) {
										removePeer(peer);
									}
								});
								// Heartbeats go to the endpoint learned while punching, every 1000
								// ms; a new disconnect listener is registered for each successful
								// pair.
								HeartbeatManager.getInstance().startHeartBeatWithHost(peer.getAddress(), peer.getUdpPort(), HEARTBEAT_INTERVAL_MSEC);
							}
						} else {
							PNLog.e(new StringBuffer()
									.append(getClass().toString()).append(". not content same publicSession in pairing table. ")
									.append(opponentPublicSession).toString());
							if (mPairingListener != null) {
								mPairingListener.onFailure("Pairing failed.");
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Handles the server's "for": "pair.delete" notice. Under the room's lock, it finds the room
	 * peer whose public session id equals "with", removes it from the peer map and from
	 * membership, and stops its heartbeat. The peer map is keyed by (port, address), so
	 * removePeers takes the key's second element and then its first.
	 */
	private void onReceivePairDeleteFromServer(JSONObject json){
		
		final String opponentPublicSession = json.optString("with", "");
		PNLog.d(LogFilter.UDP, new StringBuffer()
				.append("opponent Public Session ID : ")
				.append(opponentPublicSession)
				.toString());
		
		if (InternetMatchManager.getInstance().getInternetMatchRoom() != null) {
			
			// Synchronize on the room while looking up and removing the peer
			synchronized (InternetMatchManager
					                .getInstance()
					                .getInternetMatchRoom()) {
			
				Pair<Integer, InetAddress> targetKey = null;
				
				for(Pair<Integer, InetAddress> key : InternetMatchManager
						                                 .getInstance()
						                                 .getInternetMatchRoom()
						                                 .getPeers()
						                                 .keySet()){
					Peer peer = InternetMatchManager
							            .getInstance()
							            .getInternetMatchRoom()
							            .getPeers()
							            .get(key);
					// Only the first match is removed. A session id that is not present leaves the
					// room untouched and logs every known id for comparison.
					if(peer.getUser().publicSessionId.equals(opponentPublicSession)){
						targetKey = key;
						break;
					}
				}
				
				if(targetKey != null) {
					InternetMatchPeer targetPeer = InternetMatchManager										
				                                    .getInstance()
				                                    .getInternetMatchRoom()
				                                    .getPeers().get(targetKey);
					
					PNLog.d(LogFilter.UDP, new StringBuffer()
							.append("Received Pair.Delete. ")
							.append(opponentPublicSession)
							.append(". So delete peer ")
							.append(targetPeer.toString())
							.toString());
					
					InternetMatchManager.getInstance().getInternetMatchRoom().removePeers(targetKey.second, targetKey.first);
					InternetMatchManager.getInstance().getInternetMatchRoom().deleteMembership(targetPeer);
					clearPreviousTime(targetPeer);
					
				} else {
					
					PNLog.w(new StringBuffer()
							.append("Received Pair.Delete. But didn't find ")
							.append(opponentPublicSession)
							.toString());

					StringBuffer buf = new StringBuffer();
					for (Peer peer : InternetMatchManager
	                                    .getInstance()
	                                    .getInternetMatchRoom()
	                                    .getPeers()
	                                    .values()){
						buf.append(peer.getUser().publicSessionId + ". ");
					}
					
					PNLog.w(new StringBuffer()
							.append("has public session IDs ")
							.append(buf.toString())
							.toString());
				}
			}
		
		} else {
			PNLog.w("Available room has not existed in UDPController.");
		}
	}

	/**
	 * Handles datagrams from peers. Reliable-block packets return early and are not handled here.
	 * The rest are unpacked, and only system-command packets are processed, by method: heartbeat
	 * is logged, pairing carries punch JSON, and fin marks a disconnect. Any Throwable is logged,
	 * and the unpacked packet is recycled in finally on every path after unpacking, including the
	 * early returns.
	 */
	@Override
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
		
		P2PPacket p = null;
		try {
			if(P2PPacket.isBlock(packet.data, packet.length)){
				PNLog.i(LogFilter.PAIRING, "Packet type is reliable.");
				return;
			}
			
			p = P2PPacket.unpack(packet.data, packet.length);
			
			// Three flag fields, read from positions 2, 1 and 0, select the command, the method
			// and the data format.
			int command  = P2PPacket.getFlag(p.theFlag, 2);
			int method   = P2PPacket.getFlag(p.theFlag, 1);
			int format   = P2PPacket.getFlag(p.theFlag, 0);
			
			// Only internal packets are handled here.
			if (command != P2PPacket.commandSystem)
				return;
			
			switch (method) {
			case P2PPacket.methodHeartbeat:
				if(LogFilter.PAIRING.IsEnabled())
					PNLog.d(LogFilter.PAIRING, new StringBuffer()
							.append("Received heartbeat from ")
							.append(packet.ipv4).append(":").append(packet.port)
							.toString());
				break;
				
			case P2PPacket.methodPairing: // text message
			{
				final String receivedMessage = new String(p.getData(), 0, p.getLength(), "UTF-8");
				final JSONObject json = new JSONObject(receivedMessage);
				String doCommand = json.optString("do", null);
				if (LogFilter.PAIRING.IsEnabled()) {
					PNLog.d(LogFilter.PAIRING, new StringBuffer()
							.append("Received doCommand from Peer : ").append(doCommand).toString());
				}
				
				if(doCommand == null){
					PNLog.w("Invalid message.");
					return;
				}
				// Answers a request at the sender's address and port. It echoes the request's
				// "number" so the requester can match the reply to its send time, and adds this
				// device's clock, name and owner flag.
				if(doCommand.equals(P2P_PUNCH_REQUEST)){
					JSONObject response = UDPPacketUtil.BuildDoMessage(P2P_PUNCH_RESPONSE);
					response.put("number", json.get("number"));
					response.put("name", UDPController.getSelfPeer().getUser().getUsername());
					response.put("deviceTime", System.currentTimeMillis());
					response.put("isOwner", InternetMatchManager.getInstance().getInternetMatchRoom().isOwner());
					response.put("status", "ok");
					if(LogFilter.PAIRING.IsEnabled()){
						PNLog.i(LogFilter.PAIRING, new StringBuffer()
								.append("Received : ")
								.append(P2P_PUNCH_REQUEST)
								.append(". Response : ").append(response.toString()).toString());
					}
					
					UDPPacket udpPacket = UDPPacketUtil.CreatePairingPacket(response.toString(), packet.ipv4, packet.port);
					connection.sendUDPPacket(udpPacket);
					
				} else if(doCommand.equals(P2P_PUNCH_RESPONSE)){
					// Matches the sender by address and port to a pairing and turns the echoed
					// number into an RTT sample. For example, request 5 sent at 1000 and answered
					// at 1120 gives a sample of 120 ms.
					int number = json.getInt("number");
					Peer peer = null;
					for(Pairing pair : InternetMatchManager.getInstance().getInternetMatchRoom().valuesPairingTable())
						if(pair.peer.getAddress().equals(packet.ipv4) && pair.peer.getUdpPort() == packet.port){
							peer = pair.peer;
							break;
						}
					long timePassed_ms = System.currentTimeMillis() -  peer.getReceivedPacketsForRtt().get(number);
					peer.getSavedRtts().add(timePassed_ms);
					
					// Only non-owners record clock offsets and the opponent's owner flag.
					if(!InternetMatchManager.getInstance().getInternetMatchRoom().isOwner()){
						// If self peer is client. 
						long rttHalfTime = timePassed_ms / 2;
						// Assumes the reply was stamped halfway through the round trip. An
						// opponent time of 10050, an RTT of 100 and a local time of 10000 give
						// 10050 + 50 - 10000 = 100, meaning the opponent's clock is 100 ms ahead.
						// Samples are keyed by number and averaged in the report.
						long opponentDeviceTime = json.getLong("deviceTime");
						long selfDeviceTime = System.currentTimeMillis();
						long subDeviceTime = opponentDeviceTime + rttHalfTime - selfDeviceTime;
						peer.getSavedNTPTimeStamps().put(number, subDeviceTime);
						
						peer.setIsOwner(json.getBoolean("isOwner"));
					}
				} else if(doCommand.equals(P2P_PUNCH_JAB)){
					// Jabs are sent with a low TTL and are not expected to arrive, so one that
					// does arrive is logged as a warning rather than answered.
					PNLog.w(new StringBuffer()
							.append("Received ")
							.append(P2P_PUNCH_JAB)
							.append(" Message. Warning. Check 'Time to live' value or network path.").toString());
				} else {
					PNLog.e("Invalid P2P message.");
				}
				break;
			}
			
			case P2PPacket.methodFin:
			{
				switch(format){
				case P2PPacket.dataFin:
					
					PNLog.w(new StringBuffer()
							.append("Received kFin message. From ")
							.append(packet.ipv4).append(":").append(packet.port)
							.toString());
					InternetMatchPeer peer = UDPPacketUtil.getPeer(
							InternetMatchManager.getInstance()
							                    .getInternetMatchRoom(),
							                    packet.ipv4,
							                    packet.port);
					// isConnecting is cleared before listeners are told, so a repeated fin from
					// the same peer does not notify them again.
					if ( peer.isConnecting() ) {
						peer.setIsConnecting(false);
						
						for(GameSessionListener listener : InternetMatchManager.getInstance().getGameSessionListeners()){
							listener.onDisconnect(InternetMatchManager.getInstance(), peer);
						}
					}
					break;
				}
				break;
			}
			
			}
		}catch(Throwable e){
			PNLog.e(e);
			
		}finally{
			if(p!=null)
				p.recycle();
		}
	}
	
	/**
	 * Parses {"pair": id, "opponent": {"endpoint": "host:port", "session": id}}. A missing field
	 * is logged and leaves that member at its default. For example, endpoint "h:4000" gives
	 * endpointIP "h" and endpointPort 4000.
	 */
	private class PunchStartModel {
		String pairId;
		Opponent opponent;
		class Opponent {
			String endpointIP;
			int endpointPort;
			String sessionId;
			
			Opponent(JSONObject json) {
				try {
					String endpoint = json.getString("endpoint");
					this.endpointIP = endpoint.split(":")[0];
					this.endpointPort = Integer.valueOf(endpoint.split(":")[1]);
					this.sessionId = json.getString("session");

				} catch (JSONException e) {
					PNLog.e(e);
				}
			}
		}
		
		PunchStartModel(JSONObject json) {
			try {
				this.pairId = json.getString("pair");		
				this.opponent = new Opponent(json.getJSONObject("opponent"));
			} catch (JSONException e) {
				PNLog.e(e);
			}
		}
		
		@Override
		public String toString() {
			return new StringBuffer()
					.append("Session : ").append(pairId)
					.append(" EndPoint : ").append(opponent.endpointIP)
					.append(":").append(opponent.endpointPort)
					.toString();
		}
	}
	
	/**
	 * Opens the path to the opponent in three steps on the given handler: a jab now, eight punch
	 * requests from 2000 ms, and the report at 8000 ms. The report's delay does not depend on the
	 * requests, so responses arriving after it are not in its average.
	 */
	private void startPairing(final Pairing pair, final UDPConnection connection, final Handler handler) {
		PNLog.i(LogFilter.PAIRING, "UDPController:startPunch");
		
		
		JSONObject j = UDPPacketUtil.BuildDoMessage(P2P_PUNCH_JAB);
		try {
			j.put("status", "ok");
		} catch (JSONException e) {
			PNLog.e(e);
		}
		String message = j.toString();
		PNLog.d(LogFilter.PAIRING, new StringBuffer().append("Jab = ").append(message).toString());
		
		UDPPacket udpPacket = UDPPacketUtil.CreatePairingPacket(message, pair.peer.getAddress(), pair.peer.getUdpPort());
		// The low TTL lets the jab leave this side without reaching the peer; a receiver that does
		// get one only logs it.
		udpPacket.ttl = UDPConnection.LOW_TTL;
		connection.sendUDPPacket(udpPacket);
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendPunchRequestFewTimes(
						pair,
						connection, 
						handler, 
						NUM_OF_REQUEST_PACKET_TO_SEND, 
						REQUEST_PACKET_RETRY_INTERVAL_MSEC);
			}
		}, 2*1000);
		
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendReportToUDPServer(pair, connection, handler);
			}
		}, TimeUnit.MILLISECONDS.convert(NUM_OF_REQUEST_PACKET_TO_SEND, TimeUnit.SECONDS));
	}
	
	/**
	 * Sends one punch request numbered counter and records its send time under that number. It
	 * then reschedules itself with counter - 1 after delay ms until counter reaches 0. Starting
	 * from 8 with 300 ms, requests 8 down to 1 go out over 2100 ms, and the call with 0 only logs.
	 */
	private void sendPunchRequestFewTimes(final Pairing pair, final UDPConnection connection, final Handler handler, final int counter, final int delay){
		PNLog.d(LogFilter.PAIRING, new StringBuffer()
				.append(pair.toString())
				.append(" Counter:").append(counter)
				.append(" Delay:").append(delay).toString()
				);
		if(counter == 0)	
			return;

		InternetMatchPeer peer = pair.peer;
		JSONObject j = UDPPacketUtil.BuildDoMessage(P2P_PUNCH_REQUEST);
		try {
			j.put("number", counter);
			j.put("status", "ok");
			// The time is stored before the send so the response handler can subtract it; a reused
			// number overwrites the earlier time.
			pair.peer.getReceivedPacketsForRtt().put(counter, System.currentTimeMillis());
		} catch (JSONException e) {
			PNLog.e(e);
		}
		String message = j.toString();
		PNLog.d(LogFilter.PAIRING, message);
		UDPPacket udpPacket = UDPPacketUtil.CreatePairingPacket(message,  peer.getAddress(), peer.getUdpPort());
		connection.sendUDPPacket(udpPacket);
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendPunchRequestFewTimes(pair, connection, handler, counter - 1, delay);
			}
		}, delay);
	}
	
	/**
	 * Averages the RTT samples into the reliable connector's rto and rtt, and averages the clock
	 * offsets into the peer's device-time offset. It then decides whether the pair passes the
	 * threshold. A passing pair joins the room's peer map and is reported to the server. A failing
	 * one is not reported, and the listener gets onFailure on the main thread.
	 */
	private void sendReportToUDPServer(final Pairing pair, final UDPConnection connection, final Handler handler){
		InternetMatchPeer peer = pair.peer;
		
		// With no samples the average stays -1 and the peer is not allowed. A measured average
		// equal to the threshold fails, because the comparison is strict.
		long averageRTTMillis = -1;
		if(peer.getSavedRtts().size() > 0){
			averageRTTMillis = MiscUtil.getAverage(peer.getSavedRtts());
		}
		peer.getReliableConnector().rto = averageRTTMillis;
		peer.getReliableConnector().rtt = averageRTTMillis;
		if(peer.getSavedNTPTimeStamps().size() > 0){
			peer.setSubDeviceTime(MiscUtil.getAverage(peer.getSavedNTPTimeStamps().values()));
		}
		
		final boolean isAllowed = averageRTTMillis >= 0 && averageRTTMillis < rttThreshold; // if isAllowed is false, UDPController will stop matching.
		if (isAllowed) {
			// isAllowed is true. It will register peer and send Pair.Report message.
			try {
				InternetMatchManager.getInstance().getInternetMatchRoom().addPeers(peer.getAddress(), peer.getUdpPort(), peer);
				
				JSONObject result = new JSONObject();
				result.put("status", "ok");
				// "with" joins the peer's address, in InetAddress.toString form, and its port.
				result.put("with", new StringBuffer()
										.append(peer.getAddress())
										.append(":")
										.append(pair.peer.getUdpPort()).toString());
				// RTT is sent in seconds, so 120 ms becomes 0.12.
				result.put("rtt", averageRTTMillis/1000.0);
				result.put("count", peer.getSavedRtts().size());
				result.put("pair", pair.pairingID);
				result.put("session", GarbevanController.getSessionID());
				
				connection.sendMessageToServer(PAIR_REPORT + " " + result.toString());
	
	
			} catch (JSONException e) {
				PNLog.e(e);
			}
		} else {
			PNLog.w(new StringBuffer()
					.append("Rtt isn't allowed. Thereshold : ").append(rttThreshold)
					.append(". Measurement : ").append(averageRTTMillis)
					.toString());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (UDPController.this) {
					// notify onFailure to PairingListener when the RTT isn't allowed.
					if (mPairingListener != null && isAllowed == false) {
						mPairingListener.onFailure("Connection speed is too late.");
					}
				}
			}
		});
	}
	
	/**
	 * Drops the peer from the room's membership and disconnects it through the match manager. The
	 * heartbeat listener calls it when a peer disconnects, and it returns true in every case.
	 */
	public boolean removePeer(InternetMatchPeer peer){
		InternetMatchManager.getInstance().getInternetMatchRoom().deleteMembership(peer);
		InternetMatchManager.getInstance().disconnectPeer(peer);
		return true;
	}
	
	/**
	 * Stops the heartbeat to the peer's endpoint and zeroes the peer's previousTimeMillis.
	 */
	public void clearPreviousTime(InternetMatchPeer peer){
		PNLog.i(LogFilter.HEARTBEAT, "Start");
		HeartbeatManager.getInstance().stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());
		peer.previousTimeMillis = 0;
	}
}
