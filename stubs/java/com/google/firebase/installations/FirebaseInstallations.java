// Stand-in for Firebase Installations: the real SDK is not served as a usable tree and its
// service cannot be reached here. The auth token is made locally once and kept.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;

    private String token;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    /**
     * Returns the kept token; forceRefresh replaces it with a new one first.
     */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(new InstallationTokenResult(token));
    }
}
