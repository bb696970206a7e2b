/*
 * Referrer data plus support and service-availability flags, for UpdateGoogleReferrerData.
 */
package ir.lantara.app.network.models;

public class UpdateGoogleReferrerDataRequestModel {
    public String DeviceUniqueKey;
    public String Data;
    public boolean IsSupported;
    public boolean IsServiceAvailable;
}
