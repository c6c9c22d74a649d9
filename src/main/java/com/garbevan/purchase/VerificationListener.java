package com.garbevan.purchase;

import java.util.List;

/**
 * Receives the notification IDs whose purchases were verified and recorded, to be confirmed to the
 * market.
 */
public interface VerificationListener {
    public void onVerificationComplete(List<String> notificationIds);
}
