package com.garbevan.api.manager;

import com.garbevan.GarbevanError;
import com.garbevan.User;

/**
 * Callbacks for Facebook login, link and unlink. FacebookManager calls a login listener at most
 * once, then drops it.
 */
public interface FacebookManagerListener extends ManagerListener {

	public void onFacebookLoginSuccess();

	public void onFacebookLoginFailure(String facebookErrorMessage);

	public void onFacebookLoginCancel();

	public void onFacebookFailure(GarbevanError garbevanError);

	public void onFacebookUnlinkSuccess(User user);

	public void onFacebookComplete();

	/**
	 * Called after facebook user information is imported.
	 */
	public void onFacebookImportSuccess();

	/**
	 * Called after facebook post comment is success.
	 */
	public void onFacebookPostCommentSuccess();

	public void onFacebookLinkSuccess(User user);
}
