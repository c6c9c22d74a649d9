/*
 * Adapts the Facebook listener callbacks onto a plain ManagerListener delegate. Every Facebook
 * event handled here, whether success, failure, login cancel or completion, becomes a single
 * onComplete call on the delegate, and no user, error or reason is passed along. Generic onFailure
 * and onException handling is inherited from NullManagerListener.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;
import com.garbevan.User;

public class NullFacebookManagerListener extends NullManagerListener implements FacebookManagerListener {
    
    public NullFacebookManagerListener(ManagerListener delegate) {
        super(delegate);
    }

    @Override
    public void onFacebookLinkSuccess(User user) {
        delegateOnComplete();
    }

    @Override
    public void onFacebookUnlinkSuccess(User user) {
        delegateOnComplete();
    }

    @Override
    public void onFacebookImportSuccess() {
        delegateOnComplete();
    }

    @Override
    public void onFacebookPostCommentSuccess() {
        delegateOnComplete();
    }

    /**
     * The error is not forwarded, so the delegate only learns that the call finished.
     */
    @Override
    public void onFacebookFailure(GarbevanError error) {
        delegateOnComplete();
    }

    @Override
    public void onFacebookComplete() {
        delegateOnComplete();
    }

    @Override
    public void onFacebookLoginSuccess() {
        delegateOnComplete();
    }

    @Override
    public void onFacebookLoginFailure(String reason) {
        delegateOnComplete();
    }

    @Override
    public void onFacebookLoginCancel() {
        delegateOnComplete();
    }

}
