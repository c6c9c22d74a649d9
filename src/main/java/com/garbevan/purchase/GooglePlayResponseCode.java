package com.garbevan.purchase;

/**
 * Response codes of the market's billing service, in the order of their numeric values.
 */
public enum GooglePlayResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    public static GooglePlayResponseCode valueOf(int code) {
        return values()[code];
    }
}
