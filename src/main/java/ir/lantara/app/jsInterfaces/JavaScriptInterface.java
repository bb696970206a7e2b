/*
 * Exposes MainActivity features to page JavaScript: cache clearing, rating, intents, device and
 * campaign data, topic subscriptions, JWT storage, shortcuts, file download and sharing, and a
 * custom keyboard. Each method forwards to the activity, its web view fragment or its splash
 * fragment. Four of them (clearCash, clearSoftCache, openExcelFile, startFragmentChangeWithDelay)
 * are posted to the UI thread; the rest run on the bridge thread and return whatever their target
 * returns.
 */
package ir.lantara.app.jsInterfaces;

import android.webkit.JavascriptInterface;

import ir.lantara.app.MainActivity;
import ir.lantara.app.fragments.WebViewFragment;

/**
 * The page's way to the app, added to the web view as "JSInterface". Bridge calls arrive on the
 * web view's own thread: a call that touches views, the web view or fragments, and does not switch
 * threads itself, is run on the UI thread.
 */
public class JavaScriptInterface {

    /**
     * Every bridge method reaches the app through this activity.
     */
    private final MainActivity activity;

    public JavaScriptInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void clearCash() {
        // Exposed to the page as clearCash; it runs the activity's clearCache.
        activity.runOnUiThread(activity::clearCache);
    }

    @JavascriptInterface
    public void clearSoftCache() {
        activity.runOnUiThread(activity::clearSoftCache);
    }

    @JavascriptInterface
    public void rateMe() {
        activity.rateMe();
    }

    @JavascriptInterface
    public void sendIntent(String link, String action, String packageName) {
        activity.sendIntent(link, action, packageName);
    }

    @JavascriptInterface
    public String getUniqueId() {
        return activity.getUniqueId();
    }

    @JavascriptInterface
    public String getCampaignData() {
        return activity.getCampaignData();
    }

    @JavascriptInterface
    public String getGoogleCampaignData() {
        return activity.getGoogleCampaignData();
    }

    @JavascriptInterface
    public void registerToTopic(String topicName) {
        activity.registerToTopic(topicName);
    }

    @JavascriptInterface
    public void unRegisterFromTopic(String topicName) {
        activity.unRegisterFromTopic(topicName);
    }

    @JavascriptInterface
    public void initNotificationChannel(String notAllowMessage) {
        activity.initNotificationChannel(notAllowMessage);
    }

    @JavascriptInterface
    public void setJwtToken(String token) {
        activity.setJwtToken(token);
    }

    @JavascriptInterface
    public String getJwtToken() {
        return activity.getJwtToken();
    }

    @JavascriptInterface
    public void logout() {
        activity.logout();
    }

    @JavascriptInterface
    public void createShortcut(String shortcutLabel, String longLabel, String id, String iconUrl, String webviewUrl) {
        activity.createShortcut(shortcutLabel, longLabel, id, iconUrl, webviewUrl);
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        return activity.isDarkMode();
    }

    @JavascriptInterface
    public String getLocale() {
        return activity.getLocale();
    }

    @JavascriptInterface
    public void openExcelFile(String baseUrl, String fileUrl, String fileName) {
        // The lambda captures the arguments and uses them once the UI thread runs it.
        activity.runOnUiThread(() -> activity.openExcelFile(baseUrl, fileUrl, fileName));
    }

    @JavascriptInterface
    public String getExcelFile(String fileName) {
        return activity.getExcelFile(fileName);
    }

    @JavascriptInterface
    public void downloadBase64File(String base64, String fileName) {
        activity.downloadBase64File(base64, fileName);
    }

    @JavascriptInterface
    public void deleteFileFromCache(String fileName) {
        activity.deleteFileFromCache(fileName);
    }

    @JavascriptInterface
    public void deleteAllFilesFromCache() {
        activity.deleteAllFilesFromCache();
    }

    @JavascriptInterface
    public void shareImageWithUrl(String baseUrl, String fileUrl, String fileName, String caption, String title) {
        activity.shareImageWithUrl(baseUrl, fileUrl, fileName, caption, title);
    }

    @JavascriptInterface
    public String getUserAgentString() {
        // Read straight from the web view fragment on the bridge thread, without switching to the
        // UI thread.
        return activity.webViewFragment.getUserAgentString();
    }

    @JavascriptInterface
    public void shouldShowKeyboard(boolean shouldShow) {
        // A static call, so it does not depend on which web view fragment instance is attached.
        WebViewFragment.shouldShowKeyboard(shouldShow);
    }

    @JavascriptInterface
    public void setKeyboardModel(String json) {
        // The JSON string is handed over as is; parsing happens in the fragment.
        activity.webViewFragment.setKeyboardModel(json);
    }

    @JavascriptInterface
    public void loadExcelFile(String fileName) {
        // Resolves the file name through the activity first, then hands the result to the web view
        // fragment, with both steps on the bridge thread.
        activity.webViewFragment.loadExcelFile(activity.getExcelFile(fileName));
    }

    @JavascriptInterface
    public void startFragmentChangeWithDelay() {
        // The method reference binds splashFragment when this line runs, so that field must
        // already be set; the delayed change itself runs on the UI thread.
        activity.runOnUiThread(activity.splashFragment::startFragmentChangeWithDelay);
    }
}
