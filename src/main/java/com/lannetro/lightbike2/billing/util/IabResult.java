package com.lannetro.lightbike2.billing.util;

/**
 * Outcome of an in-app billing operation: the billing service's response code (0 is success) or one
 * of IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isFailure() {
		return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
