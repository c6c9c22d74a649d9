package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

/**
 * Base of the manager listeners: a failure or exception, and the end of a request.
 */
public interface ManagerListener {

	public void onFailure(GarbevanError error);

	public void onException(Exception exception);

	public void onComplete();
}
