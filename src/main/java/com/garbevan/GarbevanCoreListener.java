package com.garbevan;

/**
 * Told by GarbevanCore when the session is created, activated again, inactivated or destroyed.
 */
public interface GarbevanCoreListener {
	public void onSessionCreated();
	public void onSessionActivated();
	public void onSessionInactivated();
	public void onSessionDestroyed();
}
