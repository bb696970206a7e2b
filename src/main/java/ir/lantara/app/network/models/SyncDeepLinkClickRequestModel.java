/*
 * One deep-link click plus the device key, for DeepLinkClick/Sync.
 */
package ir.lantara.app.network.models;

public class SyncDeepLinkClickRequestModel {
    public String ClientId;
    public String Link;
    public long ClickedAt;
    public String DeviceUniqueKey;
}
