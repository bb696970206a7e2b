// Stand-in for Firebase Performance's URL wrapper: the real SDK is not served as a usable tree
// and its service cannot be reached here. It opens the URL for real, without timing it.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
