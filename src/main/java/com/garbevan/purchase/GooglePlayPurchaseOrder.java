/*
 * Holds the notification id, product id and developer payload that the constructor reads from one
 * order object.
 */
package com.garbevan.purchase;

import org.json.JSONObject;

/**
 * One order of the market's signed purchase data.
 */
public class GooglePlayPurchaseOrder {
    private String notificationId;
    private String productId;
    private String developerPayload;

    public GooglePlayPurchaseOrder(JSONObject order) {
        // A key that is absent from the order leaves its field null instead of empty.
        notificationId = order.optString("notificationId", null);
        productId = order.optString("productId", null);
        developerPayload = order.optString("developerPayload", null);
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
