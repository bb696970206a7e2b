// Stand-in for the Metrix attribution SDK: the real SDK is not served as a usable tree and its
// service cannot be reached here. The host hands attribution data to the kept listener.
package ir.metrix;

public class Metrix {
    private static volatile OnAttributionChangedListener attributionListener;

    public static void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionListener = listener;
    }

    public static OnAttributionChangedListener getOnAttributionChangedListener() {
        return attributionListener;
    }
}
