// Stand-in for Firebase Cloud Messaging: the real SDK is not served as a usable tree and its
// service cannot be reached here. The token is made locally once and topics are kept in a set.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static final Set<String> topics = new LinkedHashSet<>();

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        return Tasks.forResult(null);
    }

    /**
     * Returns a snapshot of the currently subscribed topics.
     */
    public static Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return new LinkedHashSet<>(topics);
        }
    }
}
