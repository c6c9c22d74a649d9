/*
 * Callback contract for a pairing run: a start notice, then per-peer success or failure results.
 */
package com.garbevan.api.match;

import com.garbevan.Peer;

public interface PairingListener {
	public void onStartPairing();
	public void onSuccess(Peer peer);
	public void onFailure(String errorMessage);
}
