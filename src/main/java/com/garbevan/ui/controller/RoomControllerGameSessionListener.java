package com.garbevan.ui.controller;

import com.garbevan.GameSet;
import com.garbevan.GameSessionListener;
import com.garbevan.GarbevanController;
import com.garbevan.MatchSession;
import com.garbevan.Peer;

/**
 * Registered on the match sessions the dashboard opens; hands each event on to the listener the
 * game set with Garbevan.setGameSessionListener.
 */
class RoomControllerGameSessionListener implements GameSessionListener {

	private GameSessionListener gameListener() {
		return GarbevanController.getInstance().getGameSessionListener();
	}

	@Override
	public void onStart(MatchSession session) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onStart(session);
	}

	@Override
	public void onRestart(MatchSession session) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onRestart(session);
	}

	@Override
	public void onReceive(MatchSession session, byte[] data, Peer sender) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onReceive(session, data, sender);
	}

	@Override
	public void onDisconnect(MatchSession session, Peer disconnectedPeer) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onDisconnect(session, disconnectedPeer);
	}

	@Override
	public void onFailure(MatchSession session, Peer peer, String message) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onFailure(session, peer, message);
	}

	@Override
	public void onAvailable(MatchSession session) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onAvailable(session);
	}

	@Override
	public void onMatchFinished(GameSet gameSet) {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onMatchFinished(gameSet);
	}

	@Override
	public void onGameSessionClosed() {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onGameSessionClosed();
	}
}
