/*
 * Process-wide broadcaster: observers register once, and each posted notification is delivered to
 * every registered observer in registration order. All methods synchronize on the single instance,
 * so delivery runs on the poster's thread while that lock is held.
 */
package com.garbevan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationCenter {
    
    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static NotificationCenter instance = new NotificationCenter();
    private List<NotificationObserver> observers = new ArrayList<NotificationObserver>();
    
    private NotificationCenter() {
    }
    
    public static synchronized NotificationCenter getInstance() {
        return instance;
    }

    public synchronized void registerObserver(NotificationObserver observer) {
        // Duplicate registration is ignored, where equality follows the observer's equals method.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }
    
    public synchronized void removeObserver(NotificationObserver observer) {
        observers.remove(observer);
    }
    
    /**
     * Delivers with null data. Observers must not register or remove observers from inside the
     * callback, because the list is being iterated.
     */
    public synchronized void postNotification(GarbevanNotification n) {
        for (NotificationObserver observer : observers) {
            observer.onNotificationReceived(n, null);
        }
    }
    
    public synchronized void postNotification(GarbevanNotification n, Map<String, Object> data) {
        for (NotificationObserver observer : observers) {
            observer.onNotificationReceived(n, data);
        }
    }

}
