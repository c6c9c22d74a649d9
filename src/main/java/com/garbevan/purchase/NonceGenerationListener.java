package com.garbevan.purchase;

/**
 * Receives the nonce the market's next purchase-information answer has to carry.
 */
public interface NonceGenerationListener {
    public void onNonceGenerated(long nonce);
}
