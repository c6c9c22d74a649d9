/*
 * Phase codes and no-op callbacks for resource update progress, check results and failures;
 * subclasses override only the callbacks they need, and progress reports pass a phase code, items
 * done and total.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

public abstract class WebUiResourceUpdateManagerListener {

    public static final int PROGRESS_EXTRACT = 0;
    public static final int PROGRESS_CHECK = 1;
    public static final int PROGRESS_DOWNLOAD = 2;
    public static final int PROGRESS_VERIFY = 3;
    public static final int PROGRESS_COPY = 4;

    public void onSuccess() {};
    public void onFailed(GarbevanError error) {};
    public void onException(Exception e) {};
    public void onAvailable(WebUiResourceUpdateManager.WebUIResources resources, String manifestData) {};
    public void onProgressChanged(int cause, int downloaded, int total) {};
}
