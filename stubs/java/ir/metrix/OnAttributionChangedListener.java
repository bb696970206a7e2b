// Stand-in for the Metrix attribution SDK's listener: the real SDK is not served as a usable tree
// and its service cannot be reached here.
package ir.metrix;

@FunctionalInterface
public interface OnAttributionChangedListener {
    void onAttributionChanged(AttributionData attributionData);
}
