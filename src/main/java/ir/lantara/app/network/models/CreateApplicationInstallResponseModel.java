/*
 * Create response; Gson fills deviceUniqueKey from the matching JSON key.
 */
package ir.lantara.app.network.models;

public class CreateApplicationInstallResponseModel {
    public String deviceUniqueKey;
}
