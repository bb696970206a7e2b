/*
 * Device and app facts sent when creating or updating an install record; Gson posts each field
 * under its exact capitalized name.
 */
package ir.lantara.app.network.models;

public class CreateApplicationInstallRequestModel {
    public int AndroidVersion;
    public int ApkVersionCode;
    public String ApkVersionName;
    public String DeviceName;
    public String WebviewVersionName;
    public int WebviewVersionCode;
    public int ChromeVersionCode;
    public String ChromeVersionName;
    public boolean IsUsingVpn;
    public String DeviceUniqueKey;
    public String InstallSource;
    public boolean IsDarkMode;
}
