/*
 * Callback for NotificationCenter posts, where data may be null.
 */
package com.garbevan;

import java.util.Map;

public interface NotificationObserver {

    public void onNotificationReceived(GarbevanNotification n, Map<String, Object> data);
    
}
