package com.garbevan;

import java.util.Collection;
import java.util.List;

/**
 * What game code uses during a match: send data to peers, read timing and finish the match.
 */
public interface MatchSession {
	/**
	 * Chosen per send call.
	 */
	public enum ConnectionType {
		Reliable,
		Unreliable,
	};

	/**
	 * Call this method when the game session is closed.
	 */
	public void closeGameSession();

	/**
	 * @return Elapsed time in millis.
	 */
	public long getElapsedTimeMillis();
	
	/**
	 * Call this method when you finish the game session.
	 * 
	 * @param gameSet The result of the match.
	 */
	public void finishMatch(GameSet gameSet);

    /**
     * Id of the lobby the match was started from.
     */
    public int getLobbyId();

    public boolean isInternetMatch();

    /**
     * Sends data to all game peers.
     * 
     * @param bytedata The data.
     * @return true The data is sent successfully / false The data is failer to send.
     */
    public boolean send(byte[] bytedata, ConnectionType connectionType);
	
	/**
	 * Sends data to the given game peers.
	 * 
	 * @param bytedata The data.
	 * @param peers The list of peers to send.
	 * @return true The data is sent successfully / false The data is failer to send.
	 */
	public boolean send(byte[] bytedata, Collection<Peer> peers, ConnectionType connectionType);
	
	/**
	 * The peers taking part in this match.
	 */
	public List<Peer> getPeers();
}
