/*
 * Carries only the device key, posted to ApplicationInstall/UpdateUser.
 */
package ir.lantara.app.network.models;

public class UpdateApplicationInstallUserRequestModel {
    public String deviceUniqueKey;
}
