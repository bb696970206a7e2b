/*
 * Raw referrer text plus the device key, for UpdateBroadcastReferrerData.
 */
package ir.lantara.app.network.models;

public class UpdateBroadcastReferrerDataRequestModel {
    public String DeviceUniqueKey;
    public String Data;
}
