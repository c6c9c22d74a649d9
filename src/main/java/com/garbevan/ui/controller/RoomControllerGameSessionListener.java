/*
 * Forwards each match-session callback to the game listener registered at the moment of the call.
 * The listener is looked up again every time, so one set or cleared in the middle of a match takes
 * effect at once, and a null listener simply drops the event. Only two callbacks do more than
 * forward: onStart may first notify the room update listener, and onMatchFinished with a result
 * reports it rather than forwarding it.
 */
package com.garbevan.ui.controller;

import com.garbevan.GameSet;
import com.garbevan.GameSessionListener;
import com.garbevan.GarbevanController;
import com.garbevan.Match;
import com.garbevan.MatchSession;
import com.garbevan.Peer;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Registered on the match sessions the dashboard opens; hands each event on to the listener the
 * game set with Garbevan.setGameSessionListener. An internet match's start also closes the room's
 * dashboard (the nearby manager tells the room listener itself), and its result is posted to the
 * server, whose match_finish event then tells the game.
 */
class RoomControllerGameSessionListener implements GameSessionListener {

	private GameSessionListener gameListener() {
		return GarbevanController.getInstance().getGameSessionListener();
	}

	@Override
	public void onStart(MatchSession session) {
		// Nearby sessions skip this step. The room listener's onGameStart fires here only for
		// internet matches, and only when a room listener is set.
		if (session.isInternetMatch() && GarbevanController.getInstance().getRoomUpdateListener() != null) {
			GarbevanController.getInstance().getRoomUpdateListener().onGameStart();
		}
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
		// A non-null result is sent to the server under the current room's id, and the method
		// returns without calling the game listener. Only a null gameSet reaches the game listener
		// directly. A failed finish is only logged; it is neither retried nor reported to the
		// game.
		if (gameSet != null) {
			MatchManager.finish(GarbevanController.getInstance().getCurrentRoom().getRoomId(), gameSet, new MatchManager.MatchListener() {
				@Override
				public void onSuccess(Match match) {
					PNLog.d(LogFilter.GAME_SESSION, "Match is finished.");
				}

				@Override
				public void onFailure(Throwable e) {
					PNLog.w("Failed to finish match: " + e);
				}
			});
			return;
		}
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onMatchFinished(gameSet);
	}

	@Override
	public void onGameSessionClosed() {
		GameSessionListener listener = gameListener();
		if (listener != null) listener.onGameSessionClosed();
	}
}
