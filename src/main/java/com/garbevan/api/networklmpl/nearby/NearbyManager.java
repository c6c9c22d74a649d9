/*
 * Runs nearby matches over Bluetooth as one shared instance. A host opens a room and accepts
 * connections, and each joiner connects to the host. Peers are kept in a NearbyRoom keyed by
 * device address. ConnectionManager reports events through MyConnectionManagerListener, which
 * updates the room, the heartbeat targets and the socket map, then forwards events to the
 * registered GameSessionListeners through the main-thread handler. setNearbyLobby, which sets the
 * Bluetooth UUID, and setNearbyRoom must come before createRoom or joinRoom. A full room leads to
 * onGameStartSuccess, which calls startGame after a short delay on a private looper thread.
 */
package com.garbevan.api.networklmpl.nearby;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Lobby;
import com.garbevan.MatchSession;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NearbyMatchJoinedRoomActivityListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.parts.GarbevanAlertDialog;
import com.garbevan.util.MiscUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NearbyManager extends GameSession {
	// プライベートスレッド
	protected class PrivateThread extends Thread {
		public Handler myHandler;
		public void run() {
			Looper.prepare();
			myHandler = new Handler();
			Looper.loop();
	    }
	}
    
    // Bluetooth固有
	public static UUID myUUID=null;
	
	protected static final int BLUETOOTH=1;

	/**
	 * Set to true when a joiner sees a full room and cleared by onGameStartSuccess; the delayed
	 * check in onUpdateRoom reads it GAME_START_WAIT_TIME_MILLIS later.
	 */
	protected boolean hasNotReceivedGameStart=true;
	/**
	 * On the host this is its own device address (addSelf); on a joiner it is the host device
	 * address (startJoinInRoom); leaveRoom uses it to find the host socket.
	 */
	protected String hostAddress=null;
	
	protected ArrayList<String> pairAddressCounter=null;
	protected ArrayList<String> syncAddressCounter=null;
	
	// プライベートスレッド
	protected PrivateThread privateThread = new PrivateThread();
	
	/**
	 * Stays 0 until startGame, so getElapsedTimeMillis returns the full epoch time until then.
	 */
	private long matchStartedTimeMillis = 0;
	
	protected ConnectionManager connectionManager = null;
	private BluetoothAdapter btAdapter = null;
	protected NearbyHeartbeatManager heartbeatManager;
	
	/*-----------------------------------------------------------------------------
	 * start :RoomUpdateListenerとNearbyMatchJoinedRoomActivityListener
	 * 
	 * これを登録しておくと、部屋に人が入ったときなどに通知してくれる
	 */
	protected RoomUpdateListener mRoomUpdateListener;
	protected NearbyMatchJoinedRoomActivityListener joinedActivityListener;
	/*-----------------------------------------------------------------------------
	 * End
	 */
	
	protected Lobby nearbyLobby;
	public NearbyRoom nearbyRoom;
	
	protected boolean hasGameStarted;
	/**
	 * Created eagerly when the class is initialized, so the constructor's no-argument Handler
	 * binds to the looper of whichever thread first touches NearbyManager; that thread must
	 * already have a Looper.
	 */
	private static NearbyManager instance = new NearbyManager();
	
	protected HashMap<String, GameSessionListener> mGameSessionListeners = null;
	
	protected Handler mainThreadHandler = null;
	
	/**
	 * How long a joiner with a full room waits for game start before reporting a pairing timeout.
	 */
	private static final int GAME_START_WAIT_TIME_MILLIS = 3000;
	/**
	 * Delay between onGameStartSuccess and startGame, run on the private thread.
	 */
	private static final int GAME_START_DELAY_MILLIS = 500;
    
	public static synchronized NearbyManager getInstance() {
		return instance;
	}
	
	/**
	 * Private so that getInstance is the only access; it starts the private thread at once so that
	 * its handler exists before any game start.
	 */
	private NearbyManager() {
		
		btAdapter = BluetoothController.getBluetoothAdapter();
		heartbeatManager = new NearbyHeartbeatManager();
		
		connectionManager = new ConnectionManager(new MyConnectionManagerListener());
		hasGameStarted=false;
		hostAddress = null;
		mGameSessionListeners = new HashMap<String, GameSessionListener>();
		mainThreadHandler = new Handler();
		privateThread.start();
	}
	
	/**
	 * Builds a seed from "Garbevan", the game key and the lobby id, then returns its MD5 string. For
	 * example, gameKey "abc" and lobbyId "12" give the seed "Garbevanabc12". The same game key and
	 * lobby always produce the same value.
	 */
	public String generateUUID(String gameKey, String lobbyId) throws IllegalArgumentException, NoSuchAlgorithmException {
		// undefined parameter has to be an error
		if (gameKey == null || lobbyId == null) {
			throw new IllegalArgumentException();
		}
		StringBuffer seed = new StringBuffer();
		seed.append("Garbevan");
		seed.append(gameKey);
		seed.append(lobbyId);
		
		PNLog.d(LogFilter.LOCAL_MATCH, "generate UUID from seed of " + seed.toString());
		return MiscUtil.getMD5FromString(seed.toString());
	}
	
	/**
	 * Splits a 32-character hex digest into 8-4-4-4-12 groups; for example
	 * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". Input
	 * shorter than 20 characters makes substring throw, and non-hex text makes UUID.fromString
	 * throw.
	 */
	public void updateUUID(String uuid) throws IllegalArgumentException {
		// illegal parameter has to be an error
		if (uuid == null) {
			throw new IllegalArgumentException();
		}
		// convert format from md5 to uuid
		String uuidWithDelimiter = String.format("%s-%s-%s-%s-%s"
				, uuid.substring(0, 8)
				, uuid.substring(8, 12)
				, uuid.substring(12, 16)
				, uuid.substring(16, 20)
				, uuid.substring(20));
		// update myUUID
		myUUID=UUID.fromString(uuidWithDelimiter);
	}
	
	/**
	 * Empties the socket map directly, without the connectionManager.finish call that
	 * removeMemberSocket makes for each address.
	 */
	public void initialize() {
		// Heat Beatの対象をクリア
		heartbeatManager.clearTarget();
		connectionManager.btSockets.clear();
	}
	
	/**
	 * Used by closeGameSession after leaveRoom to reset per-match state; nearbyRoom must be set,
	 * or clearPeers throws.
	 */
	private void complete() {
		heartbeatManager.clearTarget();
		hasGameStarted=false;
		nearbyRoom.clearPeers();
		nearbyRoom.setJoinCount(0);
		hostAddress = null;
		removeAllMemberSockets();
	}
	
	/**
	 * Adds the local user as owner with the current join count (1 after createRoom). The peer is
	 * keyed by btAdapter.getAddress(), but its address field comes from
	 * BluetoothController.getDeviceAddress(). A null room or adapter is caught and only printed.
	 */
	public void addSelf(User usr) {
		try {
			NearbyPeer peer=new NearbyPeer();
			peer.setUser(usr);
			hostAddress = BluetoothController.getDeviceAddress();
			peer.setAddress(hostAddress);
			peer.setIsOwner(true);
			peer.setJoinedNumber(nearbyRoom.getJoinCount());
			nearbyRoom.addPeers(btAdapter.getAddress(), peer);
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/*-----------------------------------------------------------------------------
	 * Setter & Getter
	 */
	public void setRoomUpdateListener(RoomUpdateListener _listener){
		mRoomUpdateListener = _listener;
	}
	
	public RoomUpdateListener getRoomUpdateListener(){
		return mRoomUpdateListener;
	}
	
	/*-----------------------------------------------------------------------------
	 * create_room
	 * 
	 * 部屋を作るときはこれを呼んでください
	 */
	public void createRoom() {
		PNLog.d(LogFilter.LOCAL_MATCH, "Start");
		nearbyRoom.setJoinCount(1);
		nearbyRoom.setOwner(true);
		hasGameStarted=false;
		
		showPairingHint(GarbevanController.getInstance().getCurrentActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ensureBluetoothDiscoverable();
				try{
					startAccept();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Uses myUUID, so setNearbyLobby must have run first.
	 */
	private void startAccept() throws IOException {
		connectionManager.startAccept(myUUID, nearbyRoom);
	}
	
	private void stopAccept() {
		connectionManager.stopAccept();
	}
	
	/**
	 * Asks for discoverability only when this side owns the room and the adapter is not already
	 * connectable and discoverable.
	 */
	private void ensureBluetoothDiscoverable(){
		if( btAdapter.getScanMode()!=BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
			if(nearbyRoom.isOwner()){
				IntentManager.ensureBluetoothDiscoverable(300);
			}
		}
	}
	
	/**
	 * Derives and stores the UUID before keeping the lobby, so a failure in generateUUID leaves
	 * nearbyLobby unchanged; a null _lobby throws NullPointerException.
	 */
	public void setNearbyLobby(Lobby _lobby) throws IllegalStateException, NoSuchAlgorithmException {
		// GarbevanController must be initialized when calling this method.
		if (GarbevanController.getInstance() == null || GarbevanController.getInstance().getConfig() == null) {
			throw new IllegalStateException();
		}
		updateUUID(generateUUID(GarbevanController.getInstance().getConfig().getGameKey(), String.valueOf(_lobby.getId())));
		nearbyLobby=_lobby;
	}
	
	public Lobby getNearbyLobby() {
		return nearbyLobby;
	}
	
	public void setNearbyRoom(NearbyRoom _room) {
		nearbyRoom=_room;
	}
	
	public NearbyRoom getNearbyRoom() {
		return nearbyRoom;
	}
	
	/**
	 * Returns ConnectionManager's live map, so removals here change its socket set.
	 */
	protected HashMap<String, AsyncBluetoothSocket> getMemberSocks() {
		return connectionManager.btSockets;
	}
	
	/**
	 * bluetooth socket管理用クラス
	 */
	public static class NearbyPeer extends Peer {
		private static final long serialVersionUID = 1L;
		private String address;
		
		public void setAddress(String _address) {
			address=_address;
		}
		public String getAddress() {
			return address;
		}
		@Override
		public String toStringAddress() {
			return address;
		}
	}

	/**
	 * アドレスをキーにしてPeerを管理するRoom
	 */
	public static class NearbyRoom extends Room {
		private LinkedHashMap<String, NearbyPeer> mPeers = new LinkedHashMap<String, NearbyPeer>();
		private List<NearbyPeer> mRoomMembers = new ArrayList<NearbyPeer>(0);
		
		public LinkedHashMap<String, NearbyPeer> getPeers() {
			return mPeers;
		}
		
		public void addMembershipFromPeer(NearbyPeer peer) {
			if (super.addMembershipFromPeerHelper(peer)) {
				mRoomMembers.add(peer);
			}
		}
		
		public void addPeers(String _key, NearbyPeer _peer) {
			PNLog.i(LogFilter.ROOM, "addPeers \"" + _key + "\":{\"" + _peer.toString() + "\"}");
			mPeers.put(_key, _peer);
		}
		
		@Override
		public void removePeers(Peer peer) {
			// Non-Nearby peers are ignored, because only NearbyPeer carries the address key.
			if (peer instanceof NearbyPeer) {
				NearbyPeer np = (NearbyPeer) peer;
				removePeers(np.address);
			}
		}
		
		public void removePeers(String _key) {
			PNLog.i(LogFilter.ROOM, "removePeers \"" + _key + "\"");
			mPeers.remove(_key);
		}
		
		public void clearPeers() {
			PNLog.i(LogFilter.ROOM, "ClearPeers " + mPeers);
			mPeers.clear();
		}
		
		@Override
		public NearbyRoom setRoomId(String roomId) {
			return (NearbyRoom) super.setRoomId(roomId);
		}
		
		public NearbyRoom setMaxMembers(int maxMemberNum) {
			return (NearbyRoom) super.setMaxMemberCount(maxMemberNum);
		}
		
		@Override
		public NearbyRoom setRoomName(String roomName) {
			return (NearbyRoom) super.setRoomName(roomName);
		}
		
		@Override
		public int getPeersNum() {
			return mPeers.size();
		}
		
		@Override
		protected String getPeersString() {
			// Appends each peer's toString back to back with no separator.
			StringBuffer buf = new StringBuffer();
			buf.append("\"Peer\":{");
			for (Peer peer : getPeers().values()) {
				buf.append(peer.toString());
			}
			buf.append("}");
			return buf.toString();
		}
		
		@Override
		public List<? extends Peer> getRoomMembers() {
			return mRoomMembers;
		}
	}

	/**
	 * Runs on the private thread. It records the start time and registers every open socket for
	 * heartbeat, then hands listener calls to the main thread. mRoomUpdateListener must be set by
	 * then.
	 */
	protected void startGame(){
		hasGameStarted=true;
		// set matchStartedTime
		matchStartedTimeMillis = System.currentTimeMillis();
		HashMap<String, AsyncBluetoothSocket> map=getMemberSocks();
		for(Map.Entry<String, AsyncBluetoothSocket> e: map.entrySet()) {
			heartbeatManager.addTarget(e.getKey(), e.getValue());
		}
		mainThreadHandler.post(new Runnable(){
			@Override
			public void run(){
				mRoomUpdateListener.onGameStart();
				for (GameSessionListener listener : mGameSessionListeners.values()) {
					listener.onStart(NearbyManager.this);
				}
			}
		});
	}
	
	public void setNearbyMatchJoinedRoomActivityListener(NearbyMatchJoinedRoomActivityListener _lstnr) {
		joinedActivityListener=_lstnr;
	}
	
	/*-----------------------------------------------------------------------------
	 * Join room
	 * 
	 * 部屋に入るときはこれを呼んでください
	 */
	public void joinRoom(final BluetoothDevice hostDevice) {
		nearbyRoom.setOwner(false);
		hasGameStarted=false;
		nearbyRoom.setJoinCount(0);
		
		showPairingHint(GarbevanController.getInstance().getCurrentActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						startJoinInRoom(hostDevice);
					}
				});
			}
		});
	}
	/*----------------------------
	 * showPairingHint
	 * create alert dialog of pairing hint.This is for bluetooth matching
	 * 
	 * param  Activity activity this is current activity
	 * param  View.OnClickListener listener listener this is an event listener for button OK
	 */
	private void showPairingHint(Activity activity,final View.OnClickListener listener){
		 // Without an activity the listener is never called, so the create or join step silently
		 // does not proceed.
		 if(activity == null){
			PNLog.e("Activity is null.");
			return;
		 }
		 String title = "Hint";
		 String msg = activity.getString(R.string.PN_UI_LOCALMATCH_pairing_hint);
		 // The string comes from the passed activity, but the dialog is built on the controller's
		 // current activity.
		 GarbevanAlertDialog dialog = new GarbevanAlertDialog(GarbevanController.getInstance().getCurrentActivity(), null, null,title, msg, GarbevanAlertDialog.GarbevanAlertType.OK);
		 dialog.setCancelable(false);
		 dialog.setOnPositiveButtonClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				listener.onClick(v);				
			}
		 });
		 dialog.show();
    }
	 
	private void startJoinInRoom(BluetoothDevice device){
		hostAddress=device.getAddress();
		connectionManager.startJoin(device);
	}
	
	/*-----------------------------------------------------------------------------
	 * leaveRoom:
	 * 
	 * 任意のタイミングでゲームを中断するために
	 */
	public void leaveRoom() {
		PNLog.d(LogFilter.LOCAL_MATCH, "");
		
		// Accepting stops first so that no new connection arrives while sockets are being torn
		// down.
		stopAccept();
		
		if(nearbyRoom.isOwner()){
			// The host tells each connected member it is leaving; a joiner sends LEAVE only to the
			// host socket and waits for no reply.
			BluetoothPacket leavePacket = BluetoothPacket.getHostLeavePacket(hostAddress);
			for(final Map.Entry<String,AsyncBluetoothSocket> member:getMemberSocks().entrySet()){
				AsyncBluetoothSocket socket=member.getValue();
				if(socket.connected()){
					PNLog.d(LogFilter.LOCAL_MATCH, "Sending HOST_LEAVE to "+member.getKey());
					socket.send(leavePacket);
				}
			}
		}else{
			/*
			 * ホストにLEAVEを送信するのみで、Ackは待たない
			 */
			PNLog.d(LogFilter.LOCAL_MATCH, "Send leave request to Host("+hostAddress+")");
			AsyncBluetoothSocket btSocket = getMemberSocks().get(hostAddress);
			if(btSocket!=null){
				btSocket.send(BluetoothPacket.getLeavePacket(BluetoothController.getDeviceAddress()));
			}else{
				PNLog.w("host socket is null");
			}
		}
		removeAllMemberSockets();
		nearbyRoom.clearPeers();
	}
	
	protected void removeAllMemberSockets() {
		// Keys are copied because removeMemberSocket removes entries from the map being walked,
		// which would otherwise throw ConcurrentModificationException.
		HashSet<String> addressSet = new HashSet<String>(getMemberSocks().keySet());
		for(String memberAddress:addressSet){
			removeMemberSocket(memberAddress);
		}
	}
	
	/**
	 * Finishes the connection, drops the heartbeat target, then removes the map entry.
	 */
	protected void removeMemberSocket(String address){
		connectionManager.finish(address);
		heartbeatManager.removeTarget(address);
		getMemberSocks().remove(address);
	}
	
	
	/**
	 * Host only; it sends every peer key except the one equal to getSelfAddress, for example peers
	 * {self, B, C} give [B, C]. If no key matches, the list is unchanged.
	 */
	public void callMatchStart() {
		if(!nearbyRoom.isOwner()) {
			throw new IllegalStateException("this method should be called when self peer is owner.");
		}
		ArrayList<String> members = new ArrayList<String>();
		for(String address:nearbyRoom.getPeers().keySet()){
			members.add(address);
		}
		// exclude myself address from iteration
		members.remove(connectionManager.getSelfAddress());
		connectionManager.startMatch(members);
	}
	private class MyConnectionManagerListener implements ConnectionManagerListener {
		@Override
		public void onDisconnect(final String address){
			// 接続を外れた場合
			// 既に自発的に離脱した場合はリストから削除済みの場合あり
			if(nearbyRoom!=null)disconnectPeer(nearbyRoom.getPeers().remove(address));
			else PNLog.w(address+" was already removed from peer list.");
			heartbeatManager.removeTarget(address);
		}
		@Override
		public void onLeave(String address){
			// 自発的に離脱した場合：LEAVE Packetを受信
			final NearbyPeer leftPeer = nearbyRoom.getPeers().get(address);
			
			if(LogFilter.LOCAL_MATCH.IsEnabled() && leftPeer!=null){
				StringBuffer buf = new StringBuffer();
				buf.append("Receive Leave Packet. ").append(leftPeer.getAddress()).append(":").append(leftPeer.getUser().getUsername()).append(" was left.");
				PNLog.d(LogFilter.LOCAL_MATCH,buf.toString());
			}	
			
			if(mRoomUpdateListener!=null)mRoomUpdateListener.onUpdateRoomMembers();
			else PNLog.w("mRoomUpdateListener is null.");
			
			mainThreadHandler.post(new Runnable() {
				public void run() {
					if(leftPeer != null){
						for (GameSessionListener listener : mGameSessionListeners.values()) {
							listener.onDisconnect(NearbyManager.this, leftPeer);
						}
					}else{
						PNLog.w(address+"'s peer isn't found.");
					}
				}
			});
			removeMemberSocket(address);
			nearbyRoom.removePeers(address);
		}
		@Override
		public void onHostLeave(){
			// HOST_LEAVE Packetを受信
			// NOTE: to be called only for Join side
			
			// 参加者に伝えるリスナを呼び出す
			// Peerから除去し、Socketをcloseする
			if(joinedActivityListener!=null)joinedActivityListener.onHostLeave();
			else PNLog.w("joinedActivityListener is null.");
			
			// ホストが抜けた時点で、Acceptを停止する
			connectionManager.stopAccept();
			removeAllMemberSockets();
			
			// リストの全員、ならびに自分を抜かせる
			nearbyRoom.clearPeers();
		}
		@Override
		public void onReceiveData(String address, final byte[] data) {
			// データの受信：データを受け取る
			if(nearbyRoom.getPeers().containsKey(address)){
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						final Peer fromPeer = nearbyRoom.getPeers().get(address);
						for (GameSessionListener listener : mGameSessionListeners.values()) {
							listener.onReceive(NearbyManager.this, data, fromPeer);
						}
					}
				});
			}else{
				PNLog.w(address+" doesn't exist in peer pool.");
			}
		}
		@Override
		public void onJoinedMember(User user, String address){
			// 接続が確立された場合：ホストに対してのみに呼び出される
			// 参加メンバーとして、リストに追加する
			NearbyPeer member = new NearbyPeer();
			member.setUser(user);
			member.setAddress(address);
			member.setJoinedNumber(nearbyRoom.getJoinCount() + 1);
			nearbyRoom.addPeers(member.getAddress(), member);
			nearbyRoom.addMembershipFromPeer(member);
			// Room Member数の確認
			if(mRoomUpdateListener!=null)mRoomUpdateListener.onUpdateRoomMembers();
			else PNLog.w("roomUpdateListener is null.");
			PNLog.d(LogFilter.LOCAL_MATCH
					, "Room member number " + nearbyRoom.getPeers().size()+ "/" + nearbyRoom.getMaxMemberCount());
			if(nearbyRoom.getMaxMemberCount() == nearbyRoom.getPeers().size()){
				connectionManager.stopAccept();
				callMatchStart();
			}
		}
		
		@Override
		public void onRoomJoinSuccess(final int maxMembers,final int minMembers,final int currentMember){
			// ルーム参加成功：
			// 注意：ルームに正常に参加できた後に呼んでください。
			
			if(maxMembers>currentMember+1){
				try {
					// 参加成功したので、今度はこちらがaccept状態になる
					startAccept();
				} catch (IOException e) { e.printStackTrace(); }
			}
			
			mRoomUpdateListener.onUpdateRoomMembers();
			
			if(joinedActivityListener!=null)joinedActivityListener.onJoinSuccess();
			else PNLog.w("joinedActivityListener is null.");
		}
		@Override
		public void onRoomJoinFailed(){
			// ルーム参加失敗：
			// 注意：ホストのステータスが変化し参加できなくなった場合に呼んでください。
			
			if(joinedActivityListener!=null)joinedActivityListener.onJoinFailed();
			else PNLog.w("joinedActivityListener is null.");
			
		}
		@Override
		public void onFinish() {
			notifyFinishMatch();
		}
		@Override
		public void onUpdateRoom(int maxMembers, int minMembers, ArrayList<NearbyPeer> list) {
			// 参加者リストを更新する
			// 最新のデータに上書きする
			nearbyRoom.clearPeers();
			nearbyRoom.setMaxMembers(maxMembers);
			for(NearbyPeer peer:list){
				nearbyRoom.addPeers(peer.getAddress(), peer);
				nearbyRoom.addMembershipFromPeer(peer);
			}
			// 参加人数の確認
			nearbyRoom.setJoinCount(nearbyRoom.getPeers().size());
			
			if(LogFilter.LOCAL_MATCH.IsEnabled()) { // for debug
				StringBuffer buf = new StringBuffer();
				buf.append("Room members : ");
				for(String peer:getNearbyRoom().getPeers().keySet()){
					buf.append(peer).append("  ");
				}
				PNLog.d(LogFilter.LOCAL_MATCH,buf.toString());
			}
			mRoomUpdateListener.onUpdateRoomMembers(); //notify to update room info
			
			if(nearbyRoom.getMaxMemberCount() == nearbyRoom.getPeers().size()){
				connectionManager.stopAccept();
				hasNotReceivedGameStart=true;
				mainThreadHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						PNLog.d(LogFilter.LOCAL_MATCH, "Manager hasn't received TYPE_GAME_START ? "+hasNotReceivedGameStart);
						if(hasNotReceivedGameStart){
							nearbyRoom.clearPeers();
							heartbeatManager.clearTarget();
							mRoomUpdateListener.onPairingProcessingTimeout();
						}
					}
				}, GAME_START_WAIT_TIME_MILLIS);
			}
		}
		@Override
		public void onGameStartFailed() {
			PNLog.w("GameStartFailed");
			// GameStartを失敗したので、Listを全て初期化し、HeartBeatを停止する 
			nearbyRoom.clearPeers();
			heartbeatManager.clearTarget();
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// ペアリングタイムアウトを通知する
					mRoomUpdateListener.onPairingProcessingTimeout();
				}
			});
			
		}
		
		@Override
		public void onGameStartSuccess() {
			/*
			 * GAME_STARTの受信待ちを解除する
			 */
			hasNotReceivedGameStart=false;
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					for (GameSessionListener listener : mGameSessionListeners.values()) {
						listener.onAvailable(NearbyManager.this);
					}
				}
			});
			
			// 自分を含め全員が揃ったとみなし、実際にゲームを始めていいタイミングに送る
			privateThread.myHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startGame();
				}
			}, GAME_START_DELAY_MILLIS);
		}
	}
	
	/**
	 * Listeners always receive a null GameSet here.
	 */
	private void notifyFinishMatch() {
		mainThreadHandler.post(new Runnable() {
			public void run() {
				for (GameSessionListener listener : mGameSessionListeners.values()) {
					listener.onMatchFinished(null);
				}
			}
		});
	}
	
	@Override
	public List<Peer> getPeers() {
		// 浅いコピーを返す
		List<Peer> list;
		if (nearbyRoom == null) {
			list = new ArrayList<Peer>(0);
		} else {
			list = new ArrayList<Peer>(nearbyRoom.getPeers().size());
			for (Peer peer : nearbyRoom.getPeers().values()) {
				list.add(peer);
			}
		}
		return list;
	}
	
	@Override
	public boolean send(byte[] packet, Collection<Peer> peers, MatchSession.ConnectionType type) {
		// shallow copy
		// NOTICE: ConnectionType is ignored
		boolean result = false;
		if (packet == null || peers == null) {
			PNLog.w("Parameter is invalid.");
		} else {
			result = send(packet, new ArrayList<Peer>(peers));
		}
		return result;
	}
	
	@Override
	public boolean send(byte[] packet, MatchSession.ConnectionType type) {
		boolean result = false;
		if (packet == null) {
			PNLog.w("Parameter is invalid.");
		} else {
			result = send(packet, new ArrayList<Peer>(getPeers()));
		}
		return result;
	}
	
	/**
	 * Casts every target to NearbyPeer, so any other Peer type throws ClassCastException; the
	 * addresses go to connectionManager.sendDataPacket, whose result is returned.
	 */
	private boolean send(byte[] packet, ArrayList<Peer> targets) {
		// check targets
		ArrayList<String> tarAddresses = new ArrayList<String>();
		for (Peer peer : targets) {
			NearbyPeer np = (NearbyPeer) peer;
			tarAddresses.add(np.getAddress());
		}
		return connectionManager.sendDataPacket(packet, tarAddresses);
	}
	
	/**
	 * @return always false
	 */
	@Override
	public boolean isInternetMatch() {
		return false;
	}

	/**
	 * get lobby ID in nearby match
	 * @return -1 is returned if failed to get lobby id
	 */
	@Override
	public int getLobbyId() {
		int lobbyId = -1;
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController != null) {
			lobbyId = NearbyManager.getInstance().getNearbyLobby().getId();
		}
		return lobbyId;
	}

	@Override
	public long getElapsedTimeMillis() {
		// private field "matchStartedTimeMillis" is used to calculate this value
		return System.currentTimeMillis() - matchStartedTimeMillis;
	}

	@Override
	public void startSynchronizationProcess() {
		PNLog.i(LogFilter.LOCAL_MATCH, "startGameSession is called");
	}
	
	@Override
	public Collection<GameSessionListener> getGameSessionListeners() {
		PNLog.i(LogFilter.LOCAL_MATCH, "getGameSessionListeners is called.");
		return null;
	}
	
	@Override
	public void registerGameSessionListener(String key, GameSessionListener listener) {
		mGameSessionListeners.put(key, listener);
	}

	@Override
	public void removeListener(String key) {
		PNLog.i(LogFilter.LOCAL_MATCH, "removeListener is called.");
	}
	
	@Override
	public void removeAllListener() {
		PNLog.i(LogFilter.LOCAL_MATCH, "removeAllListener is called.");
	}

	@Override
	public List<Peer> peerList() {
		PNLog.i(LogFilter.LOCAL_MATCH, "peerList is called.");
		return null;
	}

	@Override
	public void disconnect() {
		PNLog.i(LogFilter.LOCAL_MATCH, "disconnect is called");
	}
	
	
	@Override
	public void disconnectPeer(final Peer peer) {
		if(peer != null) {
			PNLog.i(LogFilter.LOCAL_MATCH,"NearbyManager::DisconnectPeer is called. Peer:" + peer.getUser().getUsername());
			removeMemberSocket(((NearbyPeer)peer).getAddress());
			mainThreadHandler.post(new Runnable() {
				public void run() {
					for (GameSessionListener listener : mGameSessionListeners.values()) {
						listener.onDisconnect(NearbyManager.this, peer);
					}
				}
			});
		}
	}

	@Override
	public void finishMatch(GameSet gameSet) {
		connectionManager.sendFinishPacket();
		notifyFinishMatch();
	}

	@Override
	public void closeGameSession() {
		leaveRoom();
		complete();
		mainThreadHandler.post(new Runnable(){
			@Override
			public void run(){
				for (GameSessionListener listener : mGameSessionListeners.values()) {
					listener.onGameSessionClosed();
				}	
			}
		});
	}
	
}
