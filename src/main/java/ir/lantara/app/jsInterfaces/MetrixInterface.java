package ir.lantara.app.jsInterfaces;

import android.webkit.JavascriptInterface;

import ir.lantara.app.MainActivity;

/**
 * Added to the web view as "MetrixInterface": the page reads the stored attribution data.
 */
public class MetrixInterface {

    private final MainActivity activity;

    public MetrixInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getMetrixCampaignData() {
        return activity.getMetrixCampaignData();
    }
}
