package com.garbevan;

/** Notifications posted by Garbevan.
 *
 */
public enum GarbevanNotification {

	/**
	 * Notify that user profile updated
	 */
	USER_UPDATED,

	/**
	 * Notify that session created
	 */
	SESSION_CREATED,

	/**
	 * Notify that user data synchronized
	 */
	DATA_SYNCHRONIZED,

	/**
	 * Notify that dashboard appeard
	 */
	DASHBOARD_APPEARED,

	/**
	 * Notify that dashboard disappeared
	 */
	DASHBOARD_DISAPPEARED,

	/**
	 * Notify that purchase processing was finished.
	 */
	SUSPENDED_PURCHASE_FINISHED	
	
}
