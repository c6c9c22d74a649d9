/*
 * Keeps a process-wide map of string keys to observers and pushes TCP connection changes to all of
 * them.
 */
package com.garbevan.api.manager;

import java.util.HashMap;
import java.util.Map;

public class ConnectionStatusManager {
	
	private static ConnectionStatusManager instance = new ConnectionStatusManager();
	synchronized public static ConnectionStatusManager getInstance() {
		return instance;
	}
	
	public interface ConnectionStatusObserver {
		public void onConnectionStatusUpdate(boolean connected);
	}
	
	private Map<String, ConnectionStatusObserver> tcpStatusListeners;
	
	private ConnectionStatusManager() {
		tcpStatusListeners = new HashMap<String, ConnectionStatusObserver>();
	}
	
	public void addTCPStatusListener(String key, ConnectionStatusObserver listener) {
		if (key != null && listener != null) {
			// Null keys or listeners are ignored, and reusing a key replaces the earlier observer.
			tcpStatusListeners.put(key, listener);		
		}
	}
	
	public void deleteTCPStatusListener(String key) {
		if (key != null) {
			tcpStatusListeners.remove(key);		
		}
	}
	
	public void callTCPStatusListeners(boolean isConnected) {
		for(ConnectionStatusObserver listener : tcpStatusListeners.values()) {
			// Each observer is called on the caller's thread, in map order.
			listener.onConnectionStatusUpdate(isConnected);
		}
	}
}
