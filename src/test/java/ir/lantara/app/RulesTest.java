/*
 * Checks the rules the jobs rest on: when notification rows are sent or deleted, what change in
 * the install snapshot counts as an update, how long the app waits to retry after backend errors,
 * and how notification ids are read from a bundle. It also covers which deep links are loaded, how
 * another device's stored state is cleared, how the splash is routed, and how spreadsheet failures
 * reach the page. Rows and prefs are set up before or after launch as each rule needs, and then
 * the backend's received requests are read.
 */
package ir.lantara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import ir.lantara.app.jsInterfaces.JavaScriptInterface;
import ir.lantara.app.network.FincaApiService;
import ir.lantara.app.persistence.DeepLinkClickModel;
import ir.lantara.app.persistence.NotificationModel;
import ir.lantara.app.views.CustomConfirmDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * Builds a row with only the id and the two times set, leaving every other field as the
     * constructor leaves it.
     */
    private static NotificationModel notification(int id, long clickedAt, long syncedAt) {
        NotificationModel model = new NotificationModel();
        model.NotificationId = id;
        model.ClickedAt = clickedAt;
        model.SyncedAt = syncedAt;
        return model;
    }

    @Test
    public void notificationSyncSendsNewAndNewlyClickedRowsAndKeepsOnlyUnclickedOnes() {
        // The four cases are: never clicked or synced, which must be sent; synced but not clicked,
        // which is neither; clicked after the last sync (300 > 200), which must be sent again; and
        // clicked before the sync (100 < 200), which counts as synced.
        assertTrue(notification(1, 0, 0).shouldSync());
        assertFalse(notification(1, 0, 0).isSynced());
        assertFalse(notification(1, 0, 50).shouldSync());
        assertFalse(notification(1, 0, 50).isSynced());
        assertTrue(notification(1, 300, 200).shouldSync());
        assertFalse(notification(1, 300, 200).isSynced());
        assertFalse(notification(1, 100, 200).shouldSync());
        assertTrue(notification(1, 100, 200).isSynced());

        // The rows are inserted before launch, so the first sync must carry rows 1 and 3 and leave
        // out row 2.
        database().notifications().insert(notification(1, 0, 0));
        database().notifications().insert(notification(2, 100, 200));
        database().notifications().insert(notification(3, 300, 200));
        launchInstalled();
        until(() -> !received("Notification/Sync").isEmpty());
        String body = received("Notification/Sync").get(0);
        assertTrue(body.contains("\"NotificationId\":1") && body.contains("\"NotificationId\":3"));
        assertFalse(body.contains("\"NotificationId\":2"));

        // After the sync only the unclicked row 1 is left, now with SyncedAt set. Clicked rows
        // that have been synced are deleted.
        until(() -> database().notifications().listAll().size() == 1
                && database().notifications().listAll().get(0).SyncedAt > 0);
        assertEquals(1, database().notifications().listAll().get(0).NotificationId);
    }

    @Test
    public void installUpdateIsNotSentWhenOnlyAVersionNameAppears() throws Exception {
        launchInstalled();
        String snapshot = prefs().getString("application-install-data-key", "");
        controller.destroy();

        // Removing the version-name field, including its comma so the JSON stays valid, leaves a
        // snapshot that differs only by a missing field. No Update may follow, even after 15 s of
        // clock time.
        prefs().edit().putString("application-install-data-key", snapshot.replace("\"ApkVersionName\":\"1.0\",", "")).commit();
        launch();
        settle(15000);
        assertTrue(received("ApplicationInstall/Update").isEmpty());
    }

    @Test
    public void unauthorizedRetriesAfterAMinuteAndOtherErrorsAfterTenSeconds() throws Exception {
        launchInstalled();
        // With the token empty, UpdateUser fails. No retry comes within 30 s, the second attempt
        // arrives later, and the JWT is never stored because it was never accepted.
        FincaApiService.setToken("");
        activity.splashFragment.sendUserData("jwt");
        until(() -> received("ApplicationInstall/UpdateUser").size() == 1);
        settle(30000);
        assertEquals(1, received("ApplicationInstall/UpdateUser").size());
        until(() -> received("ApplicationInstall/UpdateUser").size() == 2);
        assertNull(prefs().getString(MainActivity.JwtTokenKey, null));

        // Clears the backend's received requests, so the DeepLinkClick/Sync counts below start
        // from zero.
        backend.reset();
        database().deepLinkClicks().insert(new DeepLinkClickModel());
        activity.deepLinkClicked(MainActivity.AppBaseUrl + "/a");
        // The stored row and the new click lead to two failing requests, and both rows stay. No
        // new request goes out within the next 5 s of clock time.
        until(() -> received("DeepLinkClick/Sync").size() == 2);
        settle(5000);
        assertEquals(2, received("DeepLinkClick/Sync").size());
        assertEquals(2, database().deepLinkClicks().list().size());
        until(() -> received("DeepLinkClick/Sync").size() >= 4);
        // Both failures lead to one pass again, not one pass each.
        settle(3000);
        Thread.sleep(500);
        assertEquals(4, received("DeepLinkClick/Sync").size());
    }

    /**
     * Row (0, 0, 0) is what a bundle with no usable ids should match, and row (7, 8, 9) shows that
     * real ids are matched.
     */
    @Test
    public void notificationIdsThatAreMissingOrNotNumericCountAsZero() {
        database().notifications().insert(notification(0, 0, 0));
        NotificationModel numbered = notification(7, 0, 0);
        numbered.NotificationSummaryId = 8;
        numbered.HeaderId = 9;
        database().notifications().insert(numbered);
        launch();

        // "12a" is not numeric, headerId is an int and not a string, and the summary id is
        // missing. All three read as 0, so only row (0, 0, 0) is marked clicked.
        Bundle odd = new Bundle();
        odd.putString("notificationId", "12a");
        odd.putInt("headerId", 5);
        activity.splashFragment.logNotification(odd, activity);
        assertTrue(database().notifications().get(0, 0, 0).ClickedAt > 0);
        assertEquals(0, database().notifications().get(7, 8, 9).ClickedAt);

        // When all three ids are given as numeric strings, the matching row is found and marked
        // clicked.
        Bundle ids = new Bundle();
        ids.putString("notificationId", "7");
        ids.putString("notificationSummaryId", "8");
        ids.putString("headerId", "9");
        activity.splashFragment.logNotification(ids, activity);
        assertTrue(database().notifications().get(7, 8, 9).ClickedAt > 0);
    }

    @Test
    public void deepLinksOpenPortalLinksAndCallbacksButNotNotReloadOnes() {
        launch();
        String portal = MainActivity.AppBaseUrl + "/orders/1";
        // A portal URL arriving as a new intent is loaded in the WebView.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(portal)));
        idle(0);
        assertEquals(portal, web().getLastLoadedUrl());

        // A link with notReload=1 leaves the loaded page unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.AppBaseUrl + "/pay?notReload=1")));
        idle(0);
        assertEquals(portal, web().getLastLoadedUrl());

        // This host only begins with the AppBaseUrl text, and it is not loaded, so a plain
        // string-prefix match is not enough to count as a portal link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.AppBaseUrl + ".elsewhere.example/")));
        idle(0);
        assertEquals(portal, web().getLastLoadedUrl());

        String callback = MainActivity.AppBaseUrl + "/paid";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("finca://pay?callback=" + Uri.encode(callback))));
        idle(0);
        assertEquals(callback, web().getLastLoadedUrl());
    }

    @Test
    public void anotherDevicesStoredStateIsCleared() {
        // A stored device id that differs from this device's id makes launch empty the JWT and
        // store the current id.
        prefs().edit().putString("device-unique-identifier-key", "another-device").putString(MainActivity.JwtTokenKey, "old").commit();
        launch();
        assertEquals("", prefs().getString(MainActivity.JwtTokenKey, null));
        assertEquals(activity.getUniqueIdWithoutCache(), prefs().getString("device-unique-identifier-key", null));
    }

    @Test
    public void splashGoesStraightToTheWebViewOnceTheIntroductionWasPassed() {
        // With the introduction already passed, the splash leads straight to the web view, and the
        // introduction fragment is never added.
        prefs().edit().putBoolean("ShouldShowIntroductionFragmentKey", false).commit();
        launch();
        idle(3000);
        assertTrue(activity.splashFragment.isHidden());
        assertFalse(activity.webViewFragment.isHidden());
        assertNull(fragment(MainActivity.IntroductionFragmentTagKey));
    }

    @Test
    public void excelReportsCachedFilesFailuresAndAMissingExcelToThePage() throws Exception {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        ShadowEnvironment.setExternalStorageDirectory(documents.getParentFile().toPath());
        File cached = new File(documents, "Finca/cached.xlsx");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        launch();

        // The interface is taken before the WebView is swapped, because page() reads it from the
        // current WebView and the replacement has none.
        JavaScriptInterface page = page();
        List<String> scripts = new ArrayList<>();
        activity.webViewFragment.webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };

        // A file already present under Documents/Finca is opened without a download. Only
        // hideExcelLoading is sent, with no showExcelLoading first.
        page.openExcelFile(backend.baseUrl(), "files/none.xlsx", "cached.xlsx");
        idle(0);
        assertEquals("com.microsoft.office.excel", shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals(List.of("try{window.hideExcelLoading()}catch(error){}"), scripts);

        // A file the backend lacks shows the loading state, then reports the failed download, and
        // leaves no file behind.
        page.openExcelFile(backend.baseUrl(), "files/none.xlsx", "none.xlsx");
        until(() -> scripts.size() == 3);
        assertEquals("try{window.showExcelLoading();}catch(error){}", scripts.get(1));
        assertEquals("try{window.showExcelFailedToDownloadFile()}catch(error){}", scripts.get(2));
        assertFalse(new File(documents, "Finca/none.xlsx").exists());

        // With activity checks on and nothing to resolve the spreadsheet intent, the page is told
        // that the app is not installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.openExcelFile(backend.baseUrl(), "files/none.xlsx", "cached.xlsx");
        idle(0);
        assertEquals("try{window.showExcelNotInstalledMessage()}catch(error){}", scripts.get(3));

        // A confirm dialog shown before recreation is not restored afterwards.
        new CustomConfirmDialog("Allow storage?", v -> {}, v -> {}).show(activity.getSupportFragmentManager(), "storage");
        idle(0);
        controller.recreate();
        idle(0);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("storage"));
    }
}
