package com.garbevan.ui;

/**
 * Events of joining, and staying in, a nearby room.
 */
public interface NearbyMatchJoinedRoomActivityListener {
	void onJoinSuccess();
	void onJoinFailed();
	void onPairingFailed(String errorMessage);
	void onHostLeave();
}
