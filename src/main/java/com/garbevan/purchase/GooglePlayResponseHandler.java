package com.garbevan.purchase;

/**
 * What GooglePlayBillingService hands on from the market: the answers to its requests and the
 * market's purchase notifications.
 */
public abstract class GooglePlayResponseHandler {
    public abstract void onBillingSupportCheckComplete(boolean isSupported, String type);

    public abstract void onPurchaseResponseCodeReceived(GooglePlayBillingService.RequestPurchase request, GooglePlayResponseCode responseCode);

    public abstract void onRestoreStarted(NonceGenerationListener listener);

    public abstract void onRestoreResponseCodeReceived(GooglePlayBillingService.RestoreTransactions request, GooglePlayResponseCode responseCode);

    /** A purchase changed; the listener takes the nonce to fetch its purchase information with. */
    public abstract void onInAppNotifyMessageReceived(String notificationId, NonceGenerationListener listener);

    /** The market's signed purchase data; the listener takes the notifications to confirm. */
    public abstract void onPurchaseStateChanged(String signedData, String signature, VerificationListener listener);
}
