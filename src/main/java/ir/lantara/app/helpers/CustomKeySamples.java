/*
 * Writes device facts (manufacturer, model, SDK level, locale, screen density) as Crashlytics
 * custom keys, and keeps a network_state key set to wifi, cellular, other or none.
 * updateAndTrackNetworkState sets the current state at once, then registers a default-network
 * callback that rewrites the key on each capability change and on loss.
 */
package ir.lantara.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * Crashlytics keys that describe the device and keep its network state current.
 */
public class CustomKeySamples {

    private final Context context;
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public CustomKeySamples(Context context) {
        this.context = context;
    }

    public void setSampleCustomKeys() {
        crashlytics.setCustomKey("device_manufacturer", Build.MANUFACTURER);
        crashlytics.setCustomKey("device_model", Build.MODEL);
        crashlytics.setCustomKey("android_sdk", Build.VERSION.SDK_INT);
        crashlytics.setCustomKey("locale", Locale.getDefault().toString());
        crashlytics.setCustomKey("density_dpi", context.getResources().getDisplayMetrics().densityDpi);
    }

    public void updateAndTrackNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the key straight away from the current active network, before the callback is
        // registered.
        setNetworkState(cm.getNetworkCapabilities(cm.getActiveNetwork()));

        // Registered on the default network, so it follows whichever network the system is using
        // at the time.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                setNetworkState(capabilities);
            }

            @Override
            public void onLost(@NonNull Network network) {
                setNetworkState(null);
            }
        });
    }

    private void setNetworkState(NetworkCapabilities capabilities) {
        String state = "none";
        // Wi-Fi wins over cellular when both transports are present; e.g. capabilities with only
        // an Ethernet transport give "other".
        if (capabilities != null)
            state = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
        crashlytics.setCustomKey("network_state", state);
    }
}
