package com.garbevan.api.networklmpl.nearby;

import com.garbevan.User;

import java.util.ArrayList;

/**
 * Events ConnectionManager reports to NearbyManager, mostly from the packet handler.
 */
public interface ConnectionManagerListener {

	public void onDisconnect(String address);

	public void onLeave(String address);

	public void onHostLeave();

	public void onReceiveData(String address, byte[] data);

	/**
	 * Host side: a joiner has connected to every member.
	 */
	public void onJoinedMember(User user, String address);

	public void onRoomJoinSuccess(int maxMembers, int minMembers, int currentMember);

	public void onRoomJoinFailed();

	public void onFinish();

	public void onUpdateRoom(int maxMembers, int minMembers, ArrayList<NearbyManager.NearbyPeer> list);

	public void onGameStartFailed();

	public void onGameStartSuccess();

}
