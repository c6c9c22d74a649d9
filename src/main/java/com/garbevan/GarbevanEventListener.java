package com.garbevan;

/** GarbevanEventListener receives events
 *  triggered by the status changes of Dashboard, Purchasing and so on.
 *
 */
public interface GarbevanEventListener {
	/** This listener is called
	 *  when the Garbevan dashboard is appeared.
	 */
	void onDashboardAppeared();
	/** This listener is called
	 *  when the Garbevan dashboard is disappeared.
	 */
	void onDashboardDisappeared();
	/** This listener is called
	 *  when a suspended purchase is finished
	 *  for the user interacted.
	 *  @param uid unique identifier of the user
	 */
	void onSuspendedPurchaseFinished(String uid);
	/** This listener is called
	 *  when a user succeeded to login.
	 *  @param user the user who logged in.
	 */
	void onUserDidLogin(User user);
	/** This listener is called
	 *  when a user succeeded to login
	 *  and local data were synced successfully.
	 */
	void onUserDidLoginWithDataSynced();
	/** This listener is called
	 *  when a user faild to login.
	 *  @param error GarbevanError object representing login error.
	 */
	void onUserDidFailToLogin(GarbevanError error);
	/** This listener is called
	 *  when user profile are updated.
	 */
	void onUserUpdated();
	
	/** This listener is called
	 *  when current user switched to a different user.
	 */
    void onUserSwitched(User user);
}
