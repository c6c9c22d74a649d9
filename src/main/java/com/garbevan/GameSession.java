/*
 * Declares the operations of a running match session. These cover peer lists, listener
 * registration by string key, and sending byte data to all peers or a chosen set over a given
 * ConnectionType. They also cover synchronization, finishing with a GameSet, and disconnecting.
 */
package com.garbevan;

import java.util.Collection;
import java.util.List;

public abstract class GameSession implements MatchSession {

    public abstract List<? extends Peer> peerList();
    public abstract Collection<GameSessionListener> getGameSessionListeners();
    
    public abstract void closeGameSession();
    
    public abstract void removeAllListener();
    public abstract void registerGameSessionListener(String key, GameSessionListener listener);
    public abstract void  removeListener(String key);

    
    /**
     * Both overloads report the outcome as a boolean; the second limits delivery to the given
     * peers.
     */
    public abstract boolean send(byte [] data, ConnectionType type);
    public abstract boolean send(byte [] data, Collection<Peer> peers, ConnectionType type);
    
    public abstract void startSynchronizationProcess();
    public abstract void finishMatch(GameSet gameSet);
    public abstract void disconnect();
    public abstract void disconnectPeer(Peer peer);
    
    public abstract long getElapsedTimeMillis();
    public abstract List<Peer> getPeers();
    public abstract int getLobbyId();
    public abstract boolean isInternetMatch();
    
}
