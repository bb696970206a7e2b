// Stand-in for the store's billing library: it is not served here and no store can be reached.
// It holds a connection state only; with no store, nothing is ever paid for.
package com.android.billingclient.api;

import android.content.Context;

public class BillingClient {

    private boolean ready;

    public BillingClient(Context context) {
    }

    public void startConnection() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }
}
