/*
 * An unchecked exception with the four standard constructors and a shared NOT_LOGGED_IN_ERROR
 * instance whose message is not_logged_in.
 */
package com.garbevan;

public class GarbevanNewException extends RuntimeException {
	
	public static final GarbevanNewException NOT_LOGGED_IN_ERROR 	= new GarbevanNewException("not_logged_in");
	
	public GarbevanNewException() {
		super();
	}
	public GarbevanNewException(String message) {
		super(message);
	}
	public GarbevanNewException(Throwable cause) {
		super(cause);
	}
	public GarbevanNewException(String message, Throwable cause) {
		super(message, cause);
	}
	
	private static final long serialVersionUID = 1L;
	
}
