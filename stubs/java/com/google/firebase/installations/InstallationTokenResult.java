// Stand-in for Firebase Installations' token result: the real SDK is not served as a usable tree
// and its service cannot be reached here.
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String token;

    public InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
