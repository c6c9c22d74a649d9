/*
 * Singleton that joins the in-app billing service to a remote purchase server and tracks at most
 * one purchase started by the app. setup creates the service and asks whether billing is
 * supported. The answer arrives later through onBillingSupportCheckComplete, and purchase, restore
 * and finalizeIncompleteTransactions do nothing useful until it is true. A purchase first asks the
 * server for unfinished orders, then hands a random id to the service as the developer payload.
 * Notifications from the service are registered with the server for a nonce. Signed purchase data
 * is sent to the server, which returns ownerships that are saved locally. Each newly registered
 * order is matched by its payload against that id to decide whether the waiting purchase listener
 * or the suspended listener is told.
 */
package com.garbevan.purchase;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garbevan.ItemOwnership;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.api.db.ItemHistory;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingManager extends GooglePlayResponseHandler {
    /**
     * Base for the three endpoint URLs built below.
     */
    private static final String GOOGLE_PLAY_GARBEVAN_COMMAND_URL_BASE = "https://billing.addons.example/api/";

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach the
     * manager.
     */
    private static GooglePlayBillingManager instance = new GooglePlayBillingManager();
    public static GooglePlayBillingManager getInstance() {
        return instance;
    }

    private GooglePlayBillingService billingService;
    /**
     * Stays false until onBillingSupportCheckComplete reports support; the public entry points
     * return early while it is false.
     */
    private boolean isBillingSupported;
    /**
     * Single slot for the purchase in flight. Non-null means a purchase is outstanding, and it is
     * reset to null once success or failure has been delivered.
     */
    private Garbevan.PurchaseListener purchaseListener;
    /**
     * Told about completed orders that do not match the purchase in the slot, such as ones
     * finished outside the current call.
     */
    private SuspendedPurchaseListener suspendedPurchaseListener;

    private static final String REGISTER_NOTIFICATION_ID_COMMAND_URL = GOOGLE_PLAY_GARBEVAN_COMMAND_URL_BASE + "purchase/start";
    private static final String REGISTER_TRANSACTION_COMMAND_URL = GOOGLE_PLAY_GARBEVAN_COMMAND_URL_BASE + "purchase/register";
    private static final String FETCH_UNFINISHED_ORDERS_COMMAND_URL = GOOGLE_PLAY_GARBEVAN_COMMAND_URL_BASE + "purchase/unfinished_orders";

    /**
     * Random id sent as the developer payload of the current purchase and compared with the
     * payload parsed back from signed data.
     */
    private long currentPurchaseId;

    private GooglePlayBillingManager() {
    }

    /**
     * Must run before purchase or restore. The support result is not returned here but set later
     * by the billing callback.
     */
    public void setup(Context context, SuspendedPurchaseListener listener) {
        suspendedPurchaseListener = listener;
        billingService = new GooglePlayBillingService();
        billingService.setContext(context);
        // A false return only logs a warning; isBillingSupported is left for the callback to set.
        if (!billingService.checkBillingSupported("inapp")) {
            PNLog.w("Cannot check billing support.");
        }
    }

    synchronized public void purchase(final Activity activity, final String productId, final Garbevan.PurchaseListener listener) {
        if (!isBillingSupported) {
            listener.onFailure("Billing service is not supported.");
            return;
        }
        // Rejects a second purchase while the slot is still held.
        if (purchaseListener != null) {
            listener.onFailure("Previous purchase is running.");
            return;
        }
        fetchIncompleteTransactions(new FetchIncompleteTransactionsListener() {
            @Override
            public void onFetched(JSONArray orders) {
                // Pending server-side orders take priority. Only the first one is finalized, and
                // the caller gets a failure and has to call purchase again.
                if (orders.length() > 0) {
                    GooglePlayBillingManager.this.finalizeIncompleteTransactions(orders);
                    listener.onFailure("There are incomplete transactions.");
                } else {
                    purchaseListener = listener;
                    // A fresh id for each purchase, sent as its decimal string (e.g. -42 becomes
                    // "-42") and parsed back with Long.parseLong in onPurchaseStateChanged.
                    currentPurchaseId = new Random().nextLong();
                    billingService.requestPurchase(activity, productId, "inapp", String.valueOf(currentPurchaseId));
                }
            }

            @Override
            public void onFailure(String error) {
                // The server error is replaced by a fixed message, and the slot is not taken.
                listener.onFailure("Failed to fetch incomplete transactions.");
            }
        });
    }

    /**
     * Starts a restore; the service asks for its nonce through onRestoreStarted.
     */
    synchronized public void restore() {
        if (!isBillingSupported) {
            return;
        }
        billingService.restoreTransactions();
    }

    //--------------------------------------------------
    // Server requests
    //--------------------------------------------------

    private interface FetchIncompleteTransactionsListener {
        public void onFetched(JSONArray orders);
        public void onFailure(String error);
    }

    private void fetchIncompleteTransactions(final FetchIncompleteTransactionsListener listener) {
        // When billing is unsupported, neither listener method is called, so the caller gets no
        // callback at all.
        if (!isBillingSupported) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("session", GarbevanController.getSessionID());

        // The session value is masked in the log line.
        PNLog.i(LogFilter.STORE, "Request(purchase/unfinished_orders) : { session:*** }");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(FETCH_UNFINISHED_ORDERS_COMMAND_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        PNLog.i(LogFilter.STORE, "Response(purchase/unfinished_orders) : " + response);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // Anything but a status of "ok", including a missing status, is a
                            // failure. A missing "orders" array throws and is reported as invalid
                            // JSON.
                            String status = responseObj.optString("status", null);
                            if (status!=null && status.equals("ok")) {
                                listener.onFetched(responseObj.getJSONArray("orders"));
                            } else {
                                listener.onFailure("Failed to purchase/unfinished_orders");
                            }
                        } catch (JSONException e) {
                            listener.onFailure("Invalid JSON is found.");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        listener.onFailure("Failed to purchase/unfinished_orders: " + error);
                    }
                }
        );
    }

    /**
     * Handles only index 0. optString and optLong give "" and 0 when the notification or nonce
     * fields are missing, and an empty array does nothing.
     */
    private void finalizeIncompleteTransactions(JSONArray orders) {
        if (orders.length() > 0) {
            try {
                JSONObject orderObj = orders.getJSONObject(0);
                billingService.finalizeIncompleteTransaction(orderObj.optString("notification"), orderObj.optLong("nonce"));
            } catch (JSONException e) {
                PNLog.w("Invalid JSON is found.");
            }
        }
    }
    /**
     * Public variant that fetches unfinished orders and finalizes the first one. Failures are only
     * logged.
     */
    public void finalizeIncompleteTransactions() {
        if (!isBillingSupported) {
            return;
        }
        fetchIncompleteTransactions(new FetchIncompleteTransactionsListener() {
            @Override
            public void onFetched(JSONArray orders) {
                finalizeIncompleteTransactions(orders);
            }
            @Override
            public void onFailure(String error) {
                PNLog.w(error);
            }
        });
    }

    private interface RegisterNotificationIdListener {
        public void onRegistrationComplete(long nonce);
        public void onFailure(String error);
    }

    /**
     * Registers one notification id with the server and returns the nonce it assigns, or the
     * server's error code.
     */
    private void registerNotificationId(final String notificationId, final RegisterNotificationIdListener listener) {
        RequestParams params = new RequestParams();
        params.put("session", GarbevanController.getSessionID());
        params.put("notification", notificationId);

        PNLog.i(LogFilter.STORE, "Request(purchase/start) : { session:***, notification:" + notificationId + " }");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(REGISTER_NOTIFICATION_ID_COMMAND_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        PNLog.i(LogFilter.STORE, "Response(purchase/start) : " + response);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String status = responseObj.optString("status", null);
                            if (status!=null && status.equals("ok")) {
                                listener.onRegistrationComplete(responseObj.optLong("nonce"));

                            } else {
                                // Passes on the server's "code" (e.g. "already_exists" or
                                // "already_finished") so onInAppNotifyMessageReceived can branch
                                // on it, or "unknown" when the field is absent.
                                listener.onFailure((responseObj.optString("code", null) != null)
                                        ? responseObj.optString("code", null)
                                        : "unknown" );
                            }
                        } catch (JSONException e) {
                            listener.onFailure(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        listener.onFailure("Failed to purchase/start: " + error);
                    }
                }
        );
    }

    private interface RegisterTransactionsListener {
        public void onRegistrationComplete(final List<String> notificationIds, final List<String> oldNotificationIds);
        public void onFailure(String error);
    }

    /**
     * Sends the signed purchase data and signature to the server. The reply lists newly registered
     * notification ids, ids it ignored, and current ownerships.
     */
    private void registerTransactions(String signedData, String signature, final RegisterTransactionsListener listener) {
        RequestParams params = new RequestParams();
        params.put("session", GarbevanController.getSessionID());
        params.put("signed_data", signedData);
        params.put("signature", signature);

        PNLog.i(LogFilter.STORE, "Request(purchase/register) : { session:***, signed_data:" + signedData + ", signature:" + signature + "}");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(REGISTER_TRANSACTION_COMMAND_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        PNLog.i(LogFilter.STORE, "Response(purchase/register) : " + response);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String s = responseObj.optString("status", null);
                            if (s!=null && s.equals("ok")) {
                                // The "ignored_notifications", "notifications" and "ownerships"
                                // arrays are all required. If any is missing, a JSONException is
                                // raised and its message goes to onFailure.
                                JSONArray ignoredOldNotificationIds = responseObj.getJSONArray("ignored_notifications");
                                List<String> oldNotificationIds = new ArrayList<String>();
                                for (int i=0; i<ignoredOldNotificationIds.length(); i++) {
                                    oldNotificationIds.add(ignoredOldNotificationIds.getString(i));
                                }

                                JSONArray notificationIds = responseObj.getJSONArray("notifications");
                                List<String> newNotificationIds = new ArrayList<String>();
                                for (int i=0; i<notificationIds.length(); i++) {
                                    newNotificationIds.add(notificationIds.getString(i));
                                }

                                // Keeps only ids the server did not ignore, e.g. notifications [a,
                                // b] with ignored [b] give new [a] and old [b].
                                newNotificationIds.removeAll(oldNotificationIds);

                                // Save the latest ownerships to the database.
                                JSONArray ownershipsJSONArray = responseObj.getJSONArray("ownerships");
                                // Ownerships are written before the listener runs, so the local
                                // history is already current when completion callbacks fire.
                                for (int i=0; i<ownershipsJSONArray.length(); i++) {
                                    ItemOwnership ownership = new ItemOwnership(ownershipsJSONArray.getJSONObject(i));
                                    ItemHistory.getInstance().updateOwnership(ownership);
                                }

                                listener.onRegistrationComplete(newNotificationIds, oldNotificationIds);
                            } else {
                                listener.onFailure("Failed to purchase/register.");
                            }
                        } catch (JSONException e) {
                            listener.onFailure(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        listener.onFailure("Failed to purchase/register: " + error);
                    }
                }
        );
    }

    /**
     * Maps each order in the signed data by notification id; a later duplicate id replaces an
     * earlier one. On a parse error the orders read so far are returned, and none at all if the
     * top level fails.
     */
    private Map<String, GooglePlayPurchaseOrder> extractPurchaseOrders(String signedData) {
        Map<String, GooglePlayPurchaseOrder> ret = new HashMap<String, GooglePlayPurchaseOrder>();
        try {
            JSONObject signedDataObj = new JSONObject(signedData);
            JSONArray orders = signedDataObj.getJSONArray("orders");
            for (int i=0; i<orders.length(); i++) {
                GooglePlayPurchaseOrder order = new GooglePlayPurchaseOrder(orders.getJSONObject(i));
                ret.put(order.getNotificationId(), order);
            }
       } catch (JSONException e) {
            PNLog.w("Invalid signedData is found.");
        }
        return ret;
    }

    //--------------------------------------------------
    // GooglePlayResponseHandler Overrides
    //--------------------------------------------------

    @Override
    public void onInAppNotifyMessageReceived(final String notificationId, final NonceGenerationListener listener) {
        // The nonce from the server is handed back to the billing service through the listener.
        registerNotificationId(notificationId, new RegisterNotificationIdListener() {
            @Override
            public void onRegistrationComplete(long nonce) {
                PNLog.i(LogFilter.STORE, "onRegistrationComplete(Nonce:" + nonce + ")");
                listener.onNonceGenerated(nonce);
            }
            @Override
            public void onFailure(String error) {
                // For "already_exists" the nonce listener is not called. For "already_finished"
                // the notification is confirmed with the service instead. Other errors are logged
                // as warnings.
                if (error.equals("already_exists")) {
                    PNLog.i(LogFilter.STORE, "Notification ID is already exists. (ID:" + notificationId + ")");
                } else if (error.equals("already_finished")) {
                    PNLog.i(LogFilter.STORE, "Notification ID is already finished. (ID:" + notificationId + ")");
                    billingService.confirmNotification(notificationId);
                } else {
                    PNLog.w("Failed to register notificationId: " + error);
                }
            }
        });
    }

    @Override
    public void onRestoreStarted(NonceGenerationListener listener) {
        // Restores use this fixed nonce rather than one from the server.
        listener.onNonceGenerated(7777);
    }

    @Override
    public void onRestoreResponseCodeReceived(GooglePlayBillingService.RestoreTransactions request, GooglePlayResponseCode responseCode) {
        // Nothing to do.
    }

    @Override
    public void onBillingSupportCheckComplete(boolean isSupported, String type) {
        // The only place the support flag is set; it is later read by purchase, restore and the
        // fetch path.
        isBillingSupported = isSupported;
    }

    @Override
    public void onPurchaseStateChanged(String signedData, String signature, final VerificationListener listener) {
        // Parsed before the request so the callbacks can look each order up by notification id.
        final Map<String, GooglePlayPurchaseOrder> orders = extractPurchaseOrders(signedData);
        registerTransactions(signedData, signature, new RegisterTransactionsListener() {
            @Override
            public void onRegistrationComplete(List<String> notificationIds, List<String> oldNotificationIds) {
                // Both new and ignored ids are reported as verified to the service, but only new
                // ids get purchase callbacks below.
                List<String> completedNotificationIds = new ArrayList<String>(notificationIds);
                completedNotificationIds.addAll(oldNotificationIds);
                listener.onVerificationComplete(completedNotificationIds);

                for (String notificationId : notificationIds) {
                    GooglePlayPurchaseOrder order = orders.get(notificationId);
                    String payloadString = null;
                    // An empty payload is treated like a missing one and leaves payload at 0.
                    if (order.getDeveloperPayload() != null && order.getDeveloperPayload().length() > 0) {
                        payloadString = order.getDeveloperPayload();
                    }
                    long payload = 0;
                    if (payloadString != null) {
                        payload = Long.parseLong(payloadString);
                    }

                    // Example: with currentPurchaseId 123 and payload "123" while the slot is
                    // held, onSuccess fires and the slot is cleared. A missing payload, a
                    // different value or an empty slot sends the product id to the suspended
                    // listener instead.
                    if ((purchaseListener != null) && (payloadString != null) && (payload == currentPurchaseId)) {
                        purchaseListener.onSuccess();
                        purchaseListener = null;
                    } else {
                        if (suspendedPurchaseListener != null) {
                            suspendedPurchaseListener.onSuspendedPurchaseFinished(order.getProductId());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                PNLog.e("Failed to register transactions: " + error);
                // Failure is reported to the purchase listener only if some order in this data
                // carries the current purchase id as its payload. Otherwise the error is only
                // logged.
                boolean isPayloadFound = false;
                for (GooglePlayPurchaseOrder order : orders.values()) {
                    String payloadString = null;
                    if (order.getDeveloperPayload() != null && order.getDeveloperPayload().length() > 0) {
                        payloadString = order.getDeveloperPayload();
                    }
                    long payload = payloadString!=null ? Long.parseLong(payloadString) : 0;
                    if (payloadString != null && payload == currentPurchaseId) {
                        isPayloadFound = true;
                        break;
                    }
                }
                if ((purchaseListener != null) && isPayloadFound) {
                    purchaseListener.onFailure(error);
                    purchaseListener = null;
                }
            }
        });
    }

    @Override
    synchronized public void onPurchaseResponseCodeReceived(GooglePlayBillingService.RequestPurchase request, GooglePlayResponseCode responseCode) {
        // A non-OK code fails the pending purchase and frees the slot. RESULT_OK does nothing
        // here, because success arrives through onPurchaseStateChanged.
        if (responseCode != GooglePlayResponseCode.RESULT_OK) {
            if (purchaseListener != null) {
                purchaseListener.onFailure("Failed to purchase: " + responseCode);
                purchaseListener = null;
            }
        }
    }
}
