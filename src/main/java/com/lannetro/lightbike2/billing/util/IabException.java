package com.lannetro.lightbike2.billing.util;

/**
 * Thrown by the blocking IabHelper calls; carries the failed result.
 */
public class IabException extends Exception {
	private final IabResult result;

	IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	IabResult getResult() {
		return result;
	}
}
