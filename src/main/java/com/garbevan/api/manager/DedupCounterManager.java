/*
 * Holds a shared, monotonically increasing counter and hashes the game secret, the session id and
 * the counter into a verifier for server requests.
 */
package com.garbevan.api.manager;

import com.garbevan.util.MiscUtil;

public class DedupCounterManager {
	private static DedupCounterManager instance;
	synchronized public static DedupCounterManager getInstance() {
		if (instance == null) {
			instance = new DedupCounterManager();
		}
		return instance;
	}
	
	private int dedupCounter = 0;
	private DedupCounterManager() {
	}
	
	public synchronized int countUpDedupCounter() {
		return ++dedupCounter;
	}
	
	public synchronized String getCurrentVerifier( String gameSecret, String sessionId ) {
		// Uses the counter's current value, so callers increment it first.
		String verifier = MiscUtil.getSHA(gameSecret + sessionId + dedupCounter);
		return verifier;
	}
}
