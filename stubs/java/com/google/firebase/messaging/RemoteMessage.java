// Stand-in for Firebase Cloud Messaging's message: the real SDK is not served as a usable tree
// and its service cannot be reached here. It carries only the data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
