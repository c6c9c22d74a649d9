/*
 * Holds an internet match room: attributes parsed from server JSON, a member list, a map from (UDP
 * port, address) pairs to connected peers, and a table of Pairing objects keyed by hash strings.
 * Members enter through addMembership or addMembershipFromList, which build peers and pass them
 * through the base Room helper before they join the member list. The peer map is filled separately
 * through addPeers. deleteMembership removes a peer from both structures and from the firewall,
 * then marks the remaining peer with the lowest joined number as owner. peerVerifier prunes
 * peer-map entries whose user is not in a supplied list.
 */
package com.garbevan;

import android.util.Pair;

import com.garbevan.api.networklmpl.udp.FireWall;
import com.garbevan.api.networklmpl.udp.Pairing;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetMatchRoom extends Room {
	
	/**
	 * Keys hold the port first and the address second, so lookups and removals must build
	 * Pair.create(port, address) in that order or they miss. Insertion order is kept, and it
	 * decides ties when a new owner is chosen.
	 */
	private LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchPeer> mPeers = new LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchPeer>();
	
	private HashMap<String, Pairing> mPairingTable = new HashMap<String, Pairing>();
	
	/**
	 * This is separate from mPeers: a member lands here after the base-class check and is not
	 * automatically added to the peer map.
	 */
	private List<InternetMatchPeer> mRoomMembers = new ArrayList<InternetMatchPeer>(0);
	
	public InternetMatchRoom(JSONObject data) {
		this.roomId = JSONUtil.optString(data, "id", "");
		this.roomName = JSONUtil.optString(data, "name", "");
		this.maxMemberCount = data.optInt("max_members", -1);

		this.isPublic = data.optBoolean("is_public", false);
		this.isPairingRequested = data.optBoolean("is_pairing_requested", false);
		// A missing is_locked key leaves the room locked, while a missing max_members gives -1.
		this.isLocked = data.optBoolean("is_locked", true);

		// isNull is true for a missing key as well as a JSON null, so both skip member parsing. A
		// malformed entry throws out of the loop, and the members parsed before it are kept.
		if (data.isNull("memberships") == false) {
			try {
				JSONArray memberships = data.getJSONArray("memberships");
				int index = 0;
				int total = memberships.length();
				for (index = 0; index < total; index++) {
					Membership membership = new Membership(memberships.getJSONObject(index));
					this.addMembership(membership);
				}
			} catch (JSONException e) {
				PNLog.e(e);
			}
		}
		
		// SDKが対象としているマッチ参加可能なバージョンの範囲を保持する
		this.minVersion = data.has("min_version") ? MiscUtil.convertStringVersionToInteger(data.optString("min_version")) : 0;
		// Without max_version the upper bound is 99999999, and without min_version the lower bound
		// is 0.
		this.maxVersion = data.has("max_version") ? MiscUtil.convertStringVersionToInteger(data.optString("max_version")) : 99999999;
	}
	
	/**
	 * This returns the live map, so callers that change it change the room's peers.
	 */
	public LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchPeer> getPeers(){
		return mPeers;
	}
	
	public void putToPairingTable(String hash, Pairing pairing){
		PNLog.d(LogFilter.ROOM, "Put " + hash + ":" + pairing + " to PairingTable.");
		mPairingTable.put(hash, pairing);
	}
	public void removeFromPairingTable(String hash){
		PNLog.d(LogFilter.ROOM, "Remove " + hash + " from PairingTable.");
		mPairingTable.remove(hash);
	}
	public Pairing getFromPairingTable(String hash){
		return mPairingTable.get(hash);
	}
	public Collection<Pairing> valuesPairingTable(){
		return mPairingTable.values();
	}
	public boolean containsKeyInPairingTable(String hash){
		return mPairingTable.containsKey(hash);
	}
	public void clearPairingTable(){
		PNLog.d(LogFilter.ROOM, "Clear PairingTable");
		mPairingTable.clear();
	}

	@Override
	public List<InternetMatchPeer> getRoomMembers() {
		return mRoomMembers;
	}
	
	/**
	 * The peer joins mRoomMembers only when the base helper returns true; a rejected peer is
	 * dropped without notice.
	 */
	public void addMembershipFromPeer(InternetMatchPeer peer) {
		if (super.addMembershipFromPeerHelper(peer)) {
			mRoomMembers.add(peer);
		}
	}
	
	public void addMembershipFromList(List<Membership> members){
		for (Membership member : members) {
			// Unlike addMembership, this shares the membership's own User object with the peer and
			// sets no session id.
			User user = member.getUser();
			
			InternetMatchPeer peer = new InternetMatchPeer().setUser(user);
			// If the IP does not resolve, the error is logged and the peer is still added without
			// an address.
			try {
				peer.setAddress(InetAddress.getByName(member.getIp()));
			} catch (UnknownHostException e) {
				PNLog.e(e.getMessage());
				PNLog.e(e);
			}

			addMembershipFromPeer(peer);
		}
	}
	
	public void addMembership(Membership member) {
		User user = new User();
		user.setPublicSessionId(member.getId());
		if(member.getUser().getOriginalJSONObject()!= null) {
			user.updateFields(member.getUser().getOriginalJSONObject());
		}
		InternetMatchPeer peer = new InternetMatchPeer().setUser(user);
		try {
			peer.setAddress(InetAddress.getByName(member.getIp()));
		} catch (UnknownHostException e) {
			PNLog.e(e.getMessage());
			PNLog.e(e);
		}

		addMembershipFromPeer(peer);
	}
	
	public void addPeers(InetAddress address, int port, InternetMatchPeer _peer){
		PNLog.i(LogFilter.ROOM, "addPeers \"" + address + "," + port + "\":{\"" + _peer.toString() + "\"}");
		// A second peer at the same port and address replaces the first.
		mPeers.put(Pair.create(port, address), _peer);
	}
	/**
	 * Only InternetMatchPeer instances have a port and address key; any other Peer passed here is
	 * ignored.
	 */
	@Override
	public void removePeers(Peer peer) {
		if (peer instanceof InternetMatchPeer) {
			InternetMatchPeer p = (InternetMatchPeer) peer;
			removePeers(p.inetAddress, p.udpPort);
		}
	}
	public void removePeers(InetAddress address, int port){
		PNLog.i(LogFilter.ROOM, "removePeers \"" + address + "," + port + "\"");
		mPeers.remove(Pair.create(port, address));
	}
	public void clearPeers(){
		PNLog.i(LogFilter.ROOM, "ClearPeers " + mPeers);
		mPeers.clear();
	}
	public void deleteMembership(InternetMatchPeer peer){
		PNLog.d(LogFilter.ROOM, "Start");
		
		PNLog.i(LogFilter.TCP, "-------------------remove------------------ " + peer.toString());
		removePeers(peer.getAddress(), peer.getUdpPort());

		// The scan holds the room's lock and removes only the first member whose port and address
		// both match.
		synchronized(this){
			Iterator<InternetMatchPeer> i = getRoomMembers().iterator();
			while (i.hasNext()){
				InternetMatchPeer p = i.next();
				if (p.getUdpPort() == peer.getUdpPort() && p.getAddress().equals(peer.getAddress())) {
					i.remove();
					break;
				}
			}
		}
		
		peer.setIsConnecting(false);
		FireWall.removeClientAddress(peer.getAddress(), peer.getUdpPort());
		// The owner is chosen among the peers still in mPeers after the removal above. The lowest
		// joined number wins, and on a tie the earliest-inserted peer wins because the comparison
		// is strict. For example, remaining numbers 3, 1, 1 pick the first peer with 1. If the map
		// is empty, no one is promoted.
		InternetMatchPeer newOwner = null;
		int lowestJoinedNumber = Integer.MAX_VALUE;
		for (InternetMatchPeer p : getPeers().values()) {
			if (lowestJoinedNumber > p.getJoinedNumber()) {
				newOwner = p;
				lowestJoinedNumber = p.getJoinedNumber();
			}
		}
		if (newOwner != null) {
			newOwner.setIsOwner(true);
			// When the promoted peer is this device's own endpoint, the room itself is marked as
			// owned too.
			if (newOwner.getUdpPort() == UDPController.getSelfPeer().getUdpPort()
					&& newOwner.getAddress().equals(UDPController.getSelfPeer().getAddress())) {
				setOwner(true);
			}
		}
	}
	/**
	 * Peerの整合性チェック
	 */
	public void peerVerifier(List<User> users){
		PNLog.i(LogFilter.ROOM, "Start");
		
		int peerSize = getPeers().size();
		
		// Pruning runs only when the counts differ, so equal sizes skip the check even if the user
		// ids do not line up.
		if(peerSize != users.size()){
			PNLog.w("Size is not same. Room.peers:" + peerSize + ". users:" + users.size());
			
			Set<Pair<Integer, InetAddress>> peerkeys = getPeers().keySet();
			// Keys are collected first and removed after the loop, because removing from mPeers
			// while iterating its key set would make the iterator throw
			// ConcurrentModificationException.
			List<Pair<Integer, InetAddress>> invalidKeys = new ArrayList<Pair<Integer, InetAddress>>(peerSize);
			for (Pair<Integer, InetAddress> key : peerkeys) {
				boolean isExist = false;
				
				Peer peer = getPeers().get(key);
				for(int i=0; i<users.size(); i++){
					// A peer is kept when any user in the list has its user id.
					if(users.get(i).getUserId() == peer.getUser().getUserId()){
						isExist = true;
						break;
					}
				}
				
				if(!isExist){
					PNLog.w("Key:" + key + ". UserId:" + peer.getUser().getUserId() + " not exist.");
					invalidKeys.add(key);
				}
			}
			
			for (Pair<Integer, InetAddress> key : invalidKeys) {
				// Pair stores the port in first and the address in second, so they are passed back
				// in removePeers' (address, port) order.
				removePeers(key.second, key.first);
			}
		}
	}

	@Override
	public int getPeersNum() {
		return mPeers.size();
	}

	@Override
	protected String getPeersString() {
		// Peer strings are appended back to back with no separator.
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("\"Peer\":{");
		for (Peer p : getPeers().values()) {
			strbuf.append(p.toString());
		}
		strbuf.append("}");
		return strbuf.toString();
	}
	
}
