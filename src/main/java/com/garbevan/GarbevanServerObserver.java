package com.garbevan;

/** Observer notified of server events.
 */
public interface GarbevanServerObserver {
	/**
	 * Server events the observers should accept.
	 *
	 */
	public enum Event {
		/**
		 * event for notify of invalid garbevan session (need to re-login).
		 */
		INVALID_SESSION,
		/**
		 * event for notify of calling http request
		 */
		HTTP_REQUEST
	}
	
	/** A method will be called when the server event occurred.
	 */
	void onEventOccurred(Event event);
}
