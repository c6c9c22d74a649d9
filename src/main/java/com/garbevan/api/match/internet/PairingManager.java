/*
 * Counts pairing outcomes and fires one listener result once they reach the expected number. start
 * registers this object with UDPController as the pairing listener and asks the server to begin.
 * onStartPairing resets the count, and each onSuccess or onFailure increments it. When the count
 * equals maxPeerNumber, the listener gets onFailure with the most recent error if any failure
 * occurred, otherwise onFinish.
 */
package com.garbevan.api.match.internet;

import com.garbevan.Peer;
import com.garbevan.api.match.PairingListener;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class PairingManager implements PairingListener {

	private int maxPeerNumber = 0;
	private int finishedPairingNumber = 0;
	private boolean isPairingFailed = false;
	private String errorMessage;
	
	private PairingManagerListener listener = null;
	
	public void start(int maxPeerNumber, PairingManagerListener listener) {
		this.maxPeerNumber = maxPeerNumber;
		this.listener = listener;
		
		// The outcome count is reset in onStartPairing, not here.
		isPairingFailed = false;
		UDPController.getInstance().setPairingListener(this);
		UDPController.getInstance().sendPairStartMessageToServer(this);
	}
	
	@Override
	public void onStartPairing() {
		PNLog.i(LogFilter.ROOM, "onStartPairing");
		finishedPairingNumber = 0;
	}
	
	@Override
	public void onSuccess(Peer peer) {
		updatePairingStatus();
	}

	@Override
	public void onFailure(String reason) {
		this.isPairingFailed = true;
		this.errorMessage = reason;
		updatePairingStatus();
	}
	
	private void updatePairingStatus() {
		finishedPairingNumber++;
		// Uses an equality test, so results beyond maxPeerNumber fire nothing further. Example:
		// with 3 expected, the sequence success, failure, success fires onFailure on the third
		// call.
		if( maxPeerNumber == finishedPairingNumber ) {
			if( isPairingFailed ) {
				listener.onFailure(errorMessage);
			}
			else {
				listener.onFinish();
			}
		}
	}
	
	public interface PairingManagerListener {
		public void onFinish();
		public void onFailure(String errorMessage);
	}
	
}
