// Stand-in for Firebase Analytics: the real SDK is not served as a usable tree and its service
// cannot be reached here. Logged events are kept in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private static final List<Map.Entry<String, Bundle>> events = new ArrayList<>();

    private boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * The params are copied, so later changes to the caller's bundle do not alter the record.
     */
    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Bundle copy = params == null ? null : new Bundle(params);
        synchronized (events) {
            events.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
        }
    }
}
