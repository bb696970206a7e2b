// Stand-in for Firebase Cloud Messaging's service base class: the real SDK is not served as a
// usable tree and its service cannot be reached here, so nothing delivers messages by itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
