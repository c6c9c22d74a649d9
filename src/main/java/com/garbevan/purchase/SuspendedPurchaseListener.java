package com.garbevan.purchase;

/**
 * Told of a purchase that finished outside a running purchase call (e.g. restored, or completed
 * after the app was restarted).
 */
public interface SuspendedPurchaseListener {
    public void onSuspendedPurchaseFinished(String productId);
}
