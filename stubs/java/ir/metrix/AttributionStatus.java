// Stand-in for the Metrix attribution SDK's status: the real SDK is not served as a usable tree
// and its service cannot be reached here.
package ir.metrix;

public enum AttributionStatus {
    ATTRIBUTED,
    NOT_ATTRIBUTED_YET,
    UNKNOWN
}
