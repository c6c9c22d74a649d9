/*
 * Base adapter that forwards errors to an optional ManagerListener delegate, or logs them when
 * there is none. Subclasses route their own callbacks through delegateOnComplete.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;
import com.garbevan.devel.PNLog;

public class NullManagerListener implements ManagerListener {
    
    protected final ManagerListener delegate;
    
    public NullManagerListener(ManagerListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFailure(GarbevanError error) {
        // A failure counts as the end of the call, so the delegate gets onFailure followed by
        // onComplete.
        if (delegate != null) {
            delegate.onFailure(error);
            delegate.onComplete();
        } else {
            PNLog.e(error.toString());
        }
    }

    @Override
    public void onException(Exception exception) {
        // Unlike onFailure, an exception is passed on without a following onComplete.
        if (delegate != null) {
            delegate.onException(exception);
        } else {
            exception.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        // nop
    }
    
    protected final void delegateOnComplete() {
        if (delegate != null) delegate.onComplete();
    }

}
