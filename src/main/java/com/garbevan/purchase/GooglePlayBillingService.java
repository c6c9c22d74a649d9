/*
 * Queues billing requests until the market's billing service is bound, sends each one as a Bundle
 * and routes the answers back. setContext must be called first: it stores the application context
 * that run() binds with and BillingRequest reads the package name from, and it registers the
 * receiver. A request that the market accepts with a REQUEST_ID waits in sentRequests until the
 * matching RESPONSE_CODE broadcast removes it and calls its onResponseCode. Any other answer is
 * delivered at once. A purchase notification becomes a GET_PURCHASE_INFORMATION request once the
 * handler supplies a nonce, and a non-empty verified list becomes a CONFIRM_NOTIFICATIONS request.
 */
package com.garbevan.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Talks to the market's billing service: requests wait until the service is bound, and the
 * market's later answers (response codes, purchase notifications, signed purchase states) come as
 * broadcasts. Everything the market answers goes to GooglePlayBillingManager.
 */
public class GooglePlayBillingService implements ServiceConnection {
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * Every answer and notification from the market goes to this one handler, which is taken when
     * the object is built.
     */
    private final GooglePlayResponseHandler handler = GooglePlayBillingManager.getInstance();
    private Context context;
    private IMarketBillingService service;
    /**
     * Holds the requests made while no service is bound; onServiceConnected sends them in the
     * order they were added.
     */
    private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Keyed by the REQUEST_ID the market returned; an entry is removed only when its response-code
     * broadcast arrives.
     */
    private final Map<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

    private final BroadcastReceiver marketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RESPONSE_CODE.equals(action)) {
                // A broadcast without request_id looks up -1; an id with no entry is ignored. A
                // missing response_code defaults to RESULT_ERROR's ordinal, which valueOf maps
                // back to RESULT_ERROR.
                BillingRequest request = sentRequests.remove(intent.getLongExtra("request_id", -1));
                if (request != null) {
                    request.onResponseCode(GooglePlayResponseCode.valueOf(intent.getIntExtra("response_code", GooglePlayResponseCode.RESULT_ERROR.ordinal())));
                }
            } else if (ACTION_NOTIFY.equals(action)) {
                final String notificationId = intent.getStringExtra("notification_id");
                // The nonce comes from the handler through the listener, so the follow-up request
                // is sent only after the handler calls onNonceGenerated.
                handler.onInAppNotifyMessageReceived(notificationId, new NonceGenerationListener() {
                    @Override
                    public void onNonceGenerated(long nonce) {
                        finalizeIncompleteTransaction(notificationId, nonce);
                    }
                });
            } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
                handler.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"),
                        new VerificationListener() {
                            @Override
                            public void onVerificationComplete(List<String> notificationIds) {
                                // An empty list means nothing was verified, so no confirm request
                                // is sent.
                                if (!notificationIds.isEmpty()) {
                                    confirmNotifications(notificationIds.toArray(new String[notificationIds.size()]));
                                }
                            }
                        });
            }
        }
    };

    public void setContext(Context context) {
        // The application context, not the caller's, is kept for registering the receiver and
        // binding the service.
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESPONSE_CODE);
        filter.addAction(ACTION_NOTIFY);
        filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
        this.context.registerReceiver(marketReceiver, filter);
    }

    /**
     * Returns false when the market's billing service cannot be bound; the answer goes to
     * onBillingSupportCheckComplete.
     */
    public boolean checkBillingSupported(final String type) {
        BillingRequest request = new BillingRequest("CHECK_BILLING_SUPPORTED") {
            @Override
            void onResponseCode(GooglePlayResponseCode responseCode) {
                // Any code other than RESULT_OK counts as unsupported for this item type.
                handler.onBillingSupportCheckComplete(responseCode == GooglePlayResponseCode.RESULT_OK, type);
            }
        };
        request.bundle.putString("ITEM_TYPE", type);
        return run(request);
    }

    public void requestPurchase(Activity activity, String productId, String itemType, String developerPayload) {
        run(new RequestPurchase(activity, productId, itemType, developerPayload));
    }

    public void restoreTransactions() {
        handler.onRestoreStarted(new NonceGenerationListener() {
            @Override
            public void onNonceGenerated(long nonce) {
                // A restore runs only after the handler has produced its nonce.
                run(new RestoreTransactions(nonce));
            }
        });
    }

    public void confirmNotification(String notificationId) {
        confirmNotifications(new String[] { notificationId });
    }

    /**
     * Asks the market again for the purchase information of a notification, under the nonce the
     * server gave for it; the answer comes as a purchase state change.
     */
    public void finalizeIncompleteTransaction(String notificationId, long nonce) {
        BillingRequest request = new BillingRequest("GET_PURCHASE_INFORMATION");
        request.bundle.putLong("NONCE", nonce);
        request.bundle.putStringArray("NOTIFY_IDS", new String[] { notificationId });
        run(request);
    }

    private void confirmNotifications(String[] notificationIds) {
        BillingRequest request = new BillingRequest("CONFIRM_NOTIFICATIONS");
        request.bundle.putStringArray("NOTIFY_IDS", notificationIds);
        run(request);
    }

    /**
     * With a bound service, the request is sent right away and true is returned. Otherwise the
     * request is queued and bindService is called again, and its result is returned. A false
     * result means binding could not start.
     */
    private boolean run(BillingRequest request) {
        if (service != null) {
            send(request);
            return true;
        }
        pendingRequests.add(request);
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        intent.setPackage("com.android.vending");
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private void send(BillingRequest request) {
        PNLog.i(LogFilter.STORE, "Billing request : " + request.bundle.getString("BILLING_REQUEST"));
        try {
            Bundle response = service.sendBillingRequest(request.bundle);
            // The integer code is turned into the enum by ordinal, e.g. 0 becomes RESULT_OK and 6
            // becomes RESULT_ERROR.
            GooglePlayResponseCode responseCode = GooglePlayResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
            // An accepted request gets its final response code later, by broadcast.
            if (responseCode == GooglePlayResponseCode.RESULT_OK && response.containsKey("REQUEST_ID")) {
                // The request is stored before onAccepted runs, so the later broadcast can find
                // it.
                sentRequests.put(response.getLong("REQUEST_ID"), request);
                request.onAccepted(response);
            } else {
                request.onResponseCode(responseCode);
            }
        } catch (RemoteException e) {
            PNLog.e(e);
            // A failed remote call is reported to the request as RESULT_SERVICE_UNAVAILABLE.
            request.onResponseCode(GooglePlayResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IMarketBillingService.Stub.asInterface(binder);
        // send runs on the binder callback's thread for each queued request until the queue is
        // empty.
        while (!pendingRequests.isEmpty()) {
            send(pendingRequests.removeFirst());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the service null, the next run() queues its request and binds again.
        service = null;
    }

    /**
     * A request to the market: its bundle, and what becomes of the market's answer.
     */
    private class BillingRequest {
        final Bundle bundle = new Bundle();

        BillingRequest(String method) {
            // Every request carries its method name, API version 2 and the app's package name;
            // subclasses add their own keys.
            bundle.putString("BILLING_REQUEST", method);
            bundle.putInt("API_VERSION", 2);
            bundle.putString("PACKAGE_NAME", context.getPackageName());
        }

        /** The market took the request; its response code follows by broadcast. */
        void onAccepted(Bundle response) {
            PNLog.i(LogFilter.STORE, "Billing request accepted : " + bundle.getString("BILLING_REQUEST"));
        }

        void onResponseCode(GooglePlayResponseCode responseCode) {
            PNLog.i(LogFilter.STORE, "Billing response : " + bundle.getString("BILLING_REQUEST") + " " + responseCode);
        }
    }

    class RequestPurchase extends BillingRequest {
        private final Activity activity;

        RequestPurchase(Activity activity, String productId, String itemType, String developerPayload) {
            super("REQUEST_PURCHASE");
            this.activity = activity;
            bundle.putString("ITEM_ID", productId);
            bundle.putString("ITEM_TYPE", itemType);
            bundle.putString("DEVELOPER_PAYLOAD", developerPayload);
        }

        /** Opens the market's checkout. */
        @Override
        void onAccepted(Bundle response) {
            // The checkout is started from the activity that was passed to requestPurchase.
            PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
            try {
                activity.startIntentSender(checkout.getIntentSender(), new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                PNLog.e(e);
                // If the checkout cannot start, the handler sees RESULT_ERROR.
                onResponseCode(GooglePlayResponseCode.RESULT_ERROR);
            }
        }

        @Override
        void onResponseCode(GooglePlayResponseCode responseCode) {
            // The handler receives the request object itself along with the code.
            handler.onPurchaseResponseCodeReceived(this, responseCode);
        }
    }

    class RestoreTransactions extends BillingRequest {
        RestoreTransactions(long nonce) {
            super("RESTORE_TRANSACTIONS");
            // This is the nonce that the handler generated in onRestoreStarted.
            bundle.putLong("NONCE", nonce);
        }

        @Override
        void onResponseCode(GooglePlayResponseCode responseCode) {
            handler.onRestoreResponseCodeReceived(this, responseCode);
        }
    }
}
