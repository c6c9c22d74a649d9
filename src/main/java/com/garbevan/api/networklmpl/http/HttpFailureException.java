package com.garbevan.api.networklmpl.http;

/**
 * A request that failed: either the server answered with a non-success status (status and body,
 * no cause) or the request itself failed (the cause).
 */
public class HttpFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public int status;

	public HttpFailureException(int status, String body) {
		super(body);
		this.status = status;
	}

	public HttpFailureException(Exception cause) {
		super(cause);
	}
}
