/*
 * Ignores any broadcast that is not the store's INSTALL_REFERRER action or that has no referrer
 * extra; otherwise it saves the text and clears the synced flag in one preferences edit.
 */
package ir.lantara.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.lantara.app.MainActivity;

/**
 * Stores the store's install-referrer broadcast; SplashFragment.syncBroadcastData sends it once.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    public static final String BroadCastReceiverKey       = "BroadCastReceiverKey";
    public static final String BroadCastReceiverSyncedKey = "BroadCastReceiverSyncedKey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
            return;

        String referrer = intent.getStringExtra("referrer");
        if (referrer == null)
            return;

        // The flag is reset together with the new value, so a later broadcast is sent again even
        // after an earlier one was synced.
        context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE).edit()
                .putString(BroadCastReceiverKey, referrer)
                .putBoolean(BroadCastReceiverSyncedKey, false)
                .apply();
    }
}
