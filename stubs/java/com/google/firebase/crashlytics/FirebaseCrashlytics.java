// Stand-in for Firebase Crashlytics: the real SDK is not served as a usable tree and its service
// cannot be reached here. Exceptions, log lines and custom keys are kept in memory.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final List<Throwable> exceptions = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final Map<String, Object> customKeys = new LinkedHashMap<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }
}
