/*
 * Extends Peer with the network endpoint of a match participant: an InetAddress, a UDP port and a
 * ReliableConnector. setMembership fills in the address, either from the value passed in or by
 * resolving the membership's IP. Unless the peer's user is the controller's current user, it also
 * copies the membership's session id and user fields into that user. The remaining setters
 * override Peer's only to return InternetMatchPeer, so calls can be chained on this type.
 * toStringAddress renders the address and port for display.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.udp.ReliableConnector;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InternetMatchPeer extends Peer {
	
	private static final long serialVersionUID = 1L;
	
	public InetAddress inetAddress;
	public int udpPort;
	
	/**
	 * The connector is built with this peer during field initialisation, so each new peer gets its
	 * own unless setReliableConnector replaces it.
	 */
	private ReliableConnector reliableConnector = new ReliableConnector(this);
	
	/**
	 * A non-null address wins, and the membership IP is resolved only when it is null. If
	 * resolution fails, the error is logged and inetAddress keeps its previous value, but the user
	 * update below still runs.
	 */
	public void setMembership(Membership member, InetAddress address){
		if (address != null) {
			inetAddress = address;
		} else {
			try {
				inetAddress = InetAddress.getByName(member.getIp());
			} catch (UnknownHostException e) {
				PNLog.e(e);
			}
		}
		User user = getUser();
		// This is a reference comparison, so the local user object is left untouched; only other
		// peers' users take the session id and profile fields from the membership.
		if(user != GarbevanController.getInstance().getCurrentUser()){
			user.setPublicSessionId(member.getId());
			// Fields are copied only when the membership's user still holds its original JSON;
			// otherwise only the session id changes.
			if(member.getUser().getOriginalJSONObject()!= null) {
				user.updateFields(member.getUser().getOriginalJSONObject());
			}
		}
	}
	public InternetMatchPeer setAddress(InetAddress address){
		this.inetAddress = address;
		return this;
	}
	public InternetMatchPeer setUdpPort(int udp){
		this.udpPort = udp;
		return this;
	}
	public InternetMatchPeer setReliableConnector(ReliableConnector reliableConnector){
		this.reliableConnector = reliableConnector;
		return this;
	}
	
	public InetAddress getAddress(){
		return this.inetAddress;
	}
	public int getUdpPort(){
		return this.udpPort;
	}
	public ReliableConnector getReliableConnector(){
		return this.reliableConnector;
	}
	
	/**
	 * These overrides delegate to Peer and only narrow the return type, so chains such as new
	 * InternetMatchPeer().setUser(u).setAddress(a) stay typed as InternetMatchPeer.
	 */
	@Override
	public InternetMatchPeer setUser(User user) {
		super.setUser(user);
		return this;
	}
	@Override
	public InternetMatchPeer setIsOwner(boolean isOwner) {
		super.setIsOwner(isOwner);
		return  this;
	}
	@Override
	public InternetMatchPeer setJoinedNumber(int joinedNumber) {
		super.setJoinedNumber(joinedNumber);
		return this;
	}
	@Override
	public InternetMatchPeer setSubDeviceTime(long subDeviceTime) {
		super.setSubDeviceTime(subDeviceTime);
		return this;
	}
	@Override
	public InternetMatchPeer setPacketTimeStamp(long packetTimeStamp) {
		super.setPacketTimeStamp(packetTimeStamp);
		return this;
	}
	@Override
	public InternetMatchPeer setIsConnecting(boolean isConnecting) {
		super.setIsConnecting(isConnecting);
		return this;
	}
	@Override
	public InternetMatchPeer setIsTryRematch(boolean isTryRematch) {
		super.setIsTryRematch(isTryRematch);
		return this;
	}
	@Override
	public InternetMatchPeer setHasReceivedRematchMessage(boolean hasReceivedRematchMessage) {
		super.setHasReceivedRematchMessage(hasReceivedRematchMessage);
		return this;
	}
	@Override
	public InternetMatchPeer setReceivedPacketsForRtt(Integer order, Long timeStamp) {
		super.setReceivedPacketsForRtt(order, timeStamp);
		return this;
	}
	@Override
	public InternetMatchPeer setSavedRtts(long rtts) {
		super.setSavedRtts(rtts);
		return this;
	}
	@Override
	public InternetMatchPeer setSavedNTTPTimeStamps(Integer order, long timeStamp) {
		super.setSavedNTTPTimeStamps(order, timeStamp);
		return this;
	}
	@Override
	public InternetMatchPeer setSyncPackets(String key, String value) {
		super.setSyncPackets(key, value);
		return this;
	}
	@Override
	public InternetMatchPeer setSpeedLevel(int speedLevel) {
		super.setSpeedLevel(speedLevel);
		return this;
	}

	@Override
	public String toStringAddress() {
		return inetAddress + ":" + udpPort;
	}
}
