/*
 * Time spent on the introduction screen, together with the device key.
 */
package ir.lantara.app.network.models;

public class UpdateApplicationInstallIntroductionDataRequestModel {
    public String deviceUniqueKey;
    public long duration;
}
