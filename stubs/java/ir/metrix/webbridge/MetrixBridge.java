// Stand-in for the Metrix web bridge: the real SDK is not served as a usable tree and its service
// cannot be reached here. It keeps the registered web view and the push token.
package ir.metrix.webbridge;

import android.webkit.WebView;

public class MetrixBridge {
    private static final MetrixBridge defaultInstance = new MetrixBridge();

    private volatile WebView webView;
    private volatile String pushToken;

    public static MetrixBridge registerAndGetInstance(WebView webView) {
        defaultInstance.webView = webView;
        return defaultInstance;
    }

    public static MetrixBridge getDefaultInstance() {
        return defaultInstance;
    }

    public static void unregister() {
        defaultInstance.webView = null;
    }

    public void setPushToken(String token) {
        pushToken = token;
    }
}
