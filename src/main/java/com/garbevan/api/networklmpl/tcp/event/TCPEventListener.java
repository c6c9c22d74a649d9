/*
 * Callbacks that TCPBackChannel delivers on each registering thread's Looper: the parser's room
 * and session events plus socket failures.
 */
package com.garbevan.api.networklmpl.tcp.event;

import com.garbevan.InternetMatchPeer;

public interface TCPEventListener
{
	public void onJoinedUser(final InternetMatchPeer peer);

	public void onLeaveUser(final InternetMatchPeer peer);

	public void onUpdateJoinedUsers();

	public void onMatchStartSuccess(final String value);

	public void onMatchStartFailed(final String error);

	public void onReceivedMatchStartPacket();

	public void onMatchFinish(final boolean isShowNotification, final int changePoint, final int newPoint);

	public void onSessionDelete(final String sessionId);

	/**
	 * This and onDisconnect come from the socket itself, not from parsed events.
	 */
	public void onError(final String error);

	public void onDisconnect(final String _reason);
}
