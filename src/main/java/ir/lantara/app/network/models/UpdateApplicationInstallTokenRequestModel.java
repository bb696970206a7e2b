/*
 * Pairs the device key with a token, for UpdateToken.
 */
package ir.lantara.app.network.models;

public class UpdateApplicationInstallTokenRequestModel {
    public String deviceUniqueKey;
    public String token;
}
