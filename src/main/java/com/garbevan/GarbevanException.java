/*
 * Wraps a GarbevanError so it can be thrown; the message is the error's toString.
 */
package com.garbevan;

/**
 * Checked exception carrying a GarbevanError.
 */
public class GarbevanException extends Exception {

	private static final long serialVersionUID = 1L;

	public final GarbevanError error;

	public GarbevanException(GarbevanError error) {
		super(error.toString());
		this.error = error;
	}
}
