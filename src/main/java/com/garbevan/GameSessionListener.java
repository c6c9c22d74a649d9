/*
 * Callbacks for session start and restart, incoming data with its sender, peer disconnect or
 * failure, availability, match end and session close.
 */
package com.garbevan;

public interface GameSessionListener {
    
    public void onStart(MatchSession session);
    public void onRestart(MatchSession session);
    public void onReceive(MatchSession session, byte[] data, Peer sender);
    public void onDisconnect(MatchSession session, Peer disconnectedPeer);
    public void onFailure(MatchSession session, Peer peer, String message);
    public void onAvailable(MatchSession session);
    public void onMatchFinished(GameSet gameSet);
    public void onGameSessionClosed();
}
