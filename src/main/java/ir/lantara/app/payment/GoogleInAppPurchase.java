/*
 * Ties a BillingClient to the activity's lifecycle: it connects on creation, reconnects on resume
 * when the client is not ready, and ends the connection on destroy; pause does nothing.
 */
package ir.lantara.app.payment;

import com.android.billingclient.api.BillingClient;

import ir.lantara.app.MainActivity;

/**
 * Holds the store-billing connection over the activity's life.
 */
public class GoogleInAppPurchase {

    private final BillingClient billingClient;

    public GoogleInAppPurchase(MainActivity activity) {
        billingClient = new BillingClient(activity);
        billingClient.startConnection();
    }

    public void onPause() {
    }

    public void onResume() {
        if (!billingClient.isReady())
            billingClient.startConnection();
    }

    public void onDestroy() {
        billingClient.endConnection();
    }
}
