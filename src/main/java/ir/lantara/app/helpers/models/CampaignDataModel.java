/*
 * Campaign attribution for one install, posted as the UpdateCampaignData body; the status is
 * carried both as an ordinal and as a name.
 */
package ir.lantara.app.helpers.models;

public class CampaignDataModel {
    public String adsName;
    public String adsGroup;
    public String campaign;
    public String adsNetwork;
    public String adsSubGroup;
    public String trackerToken;
    public String version;
    public int attributionStatusOrdinal;
    public String attributionStatusName;
    public String deviceUniqueKey;
}
