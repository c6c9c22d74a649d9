package com.garbevan.ui;

/**
 * Room and match-start events of the room the dashboard is showing.
 */
public interface RoomUpdateListener {
	void onUpdateRoomMembers();
	void onMatchWillSoonBegin();
	void onGameStart();
	void onPairingProcessingTimeout();
	void onSynchronousProcessingTimeout();
	void onMatchStartTimeout();
}
