/*
 * Drives MainActivity end to end under Robolectric, one test per job the user or the web page can
 * start. Each test launches the activity through the AppTestBase helpers and acts the way the host
 * would: through the WebView shadow's clients, the JavaScript interface, intents, system-service
 * shadows or a pushed message. It then checks what the app shows, what it keeps in
 * SharedPreferences or the app database, and what the local backend received. Work on other
 * threads is awaited with until, idle and settle, which move the main looper's clock and give the
 * HTTP and database threads real time to answer.
 */
package ir.lantara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ir.lantara.app.fragments.IntroductionFragment;
import ir.lantara.app.fragments.WebViewFragment;
import ir.lantara.app.persistence.DeepLinkClickModel;
import ir.lantara.app.persistence.NotificationModel;
import ir.lantara.app.services.PushMessagingService;
import ir.lantara.app.services.ReferrerReceiver;
import ir.metrix.AttributionData;
import ir.metrix.AttributionStatus;
import ir.metrix.Metrix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/JOBS.md, through the app as MainActivity joins it. */
public class JobsTest extends AppTestBase {

    @Test
    public void launchShowsTheSplashThenTheIntroduction() {
        // Right after setup the slogan is only partly typed: it is shorter than the title and,
        // once the '|' cursor mark is removed, a prefix of it.
        launch();
        View splash = activity.splashFragment.requireView();
        TextView slogan = splash.findViewById(R.id.splash_slogan_text);
        String title = activity.getString(R.string.splash_title);
        String typed = slogan.getText().toString();
        assertTrue(typed.length() < title.length() && title.startsWith(typed.replace("|", "")));

        // The wait is 60 ms of clock time per character plus one more step, which is enough only
        // if the slogan grows at that pace. For a 10-character title that is 660 ms.
        idle(60L * (title.length() + 1));
        assertTrue(slogan.getText().toString().startsWith(title));
        // Once the slogan is typed, the container is fully opaque, the loader image has a drawable
        // and the splash is still shown. The splash is not hidden by the typing alone.
        assertEquals(1f, splash.findViewById(R.id.splash_container).getAlpha(), 0f);
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_loader)).getDrawable());
        assertFalse(activity.splashFragment.isHidden());

        // A further 3000 ms of clock time hides the splash and adds the introduction fragment
        // under its tag, visible.
        idle(3000);
        assertTrue(activity.splashFragment.isHidden());
        assertTrue(fragment(MainActivity.IntroductionFragmentTagKey) instanceof IntroductionFragment);
        assertFalse(fragment(MainActivity.IntroductionFragmentTagKey).isHidden());
    }

    @Test
    public void passingTheIntroductionStoresItReportsTheTimeAndShowsTheWebView() {
        // launchInstalled waits for splashFragment.initDataSent, so the install exists on the
        // backend before the pass button is pressed.
        launchInstalled();
        fragment(MainActivity.IntroductionFragmentTagKey).requireView().findViewById(R.id.intro_pass_button).performClick();
        until(() -> !received("ApplicationInstall/UpdateIntroductionData").isEmpty());

        assertTrue(received("ApplicationInstall/UpdateIntroductionData").get(0).contains("\"duration\":"));
        // The default of true makes this fail if the key was never written, so the app must have
        // stored false explicitly.
        assertFalse(prefs().getBoolean("ShouldShowIntroductionFragmentKey", true));
        assertFalse(activity.webViewFragment.isHidden());
        assertTrue(fragment(MainActivity.IntroductionFragmentTagKey).isHidden());
    }

    @Test
    public void webViewLoadsThePortalKeepsItsLinksAndOpensOthersOutside() {
        launch();
        WebView webView = activity.webViewFragment.webView;
        // The first load is exactly AppBaseUrl, and both JavaScript bridges are attached under the
        // names the page uses.
        assertEquals(MainActivity.AppBaseUrl, web().getLastLoadedUrl());
        assertNotNull(web().getJavascriptInterface("JSInterface"));
        assertNotNull(web().getJavascriptInterface("MetrixInterface"));

        // A URL under AppBaseUrl returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView, MainActivity.AppBaseUrl + "/orders"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other host returns true and is handed out as an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/a"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/a", outside.getDataString());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. A
        // scheme no app handles still returns true, so that failure does not reach the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, "unhandled://a"));
    }

    @Test
    public void pagePromptShowsTheAppDialogAndAnswersThePage() {
        launch();
        // A one-slot array catches the JsResult passed to the listener when the dialog finishes,
        // because the lambda cannot assign a local variable.
        JsResult[] answered = new JsResult[1];
        JsPromptResult result = new JsPromptResult(r -> answered[0] = r);
        // The prompt's default value "Ali" must appear in the dialog's input field, and its
        // message in the dialog_message view.
        web().getWebChromeClient().onJsPrompt(activity.webViewFragment.webView, MainActivity.AppBaseUrl, "Name?", "Ali", result);

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Name?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        EditText input = dialog.findViewById(R.id.dialog_input);
        assertEquals("Ali", input.getText().toString());
        // Editing the field and pressing the positive button confirms the prompt with the edited
        // text, hands the page the same result object, and dismisses the dialog.
        input.setText("Reza");
        dialog.findViewById(R.id.btn_positive).performClick();

        assertSame(result, answered[0]);
        assertTrue(result.getResult());
        assertEquals("Reza", result.getStringResult());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void uploadOpensAChooserAndHandsTheResultToThePage() {
        // The public Pictures folder is created and external storage is rooted at its parent, so
        // the app has a place to create the camera's output file.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // A camera activity with an ACTION_IMAGE_CAPTURE filter in the default category is
        // registered, so the app finds a capture app to offer.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        launch();
        Uri[][] chosen = new Uri[1][];
        // The FileChooserParams argument is null, so the app cannot rely on the page's accept
        // types here.
        web().getWebChromeClient().onShowFileChooser(activity.webViewFragment.webView, uris -> chosen[0] = uris, null);

        // The chooser is started for result with FILE_CHOOSER_REQUEST_CODE. Its first initial
        // intent is the capture intent, and that intent's output is a content URI, not a file
        // path.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(WebViewFragment.FILE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        // The result goes to the activity, which passes the picked URI to the page's callback and
        // then clears the static fileUploadCallback.
        activity.onActivityResult(WebViewFragment.FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("content://media/1", chosen[0][0].toString());
        assertNull(WebViewFragment.fileUploadCallback);
    }

    @Test
    public void downloadFromThePageGoesToDownloadsWithAToast() {
        launch();
        // The Content-Disposition header names the file report.pdf, and the app uses that name for
        // the download.
        web().getDownloadListener().onDownloadStart(backend.baseUrl() + "files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 10);

        // Exactly one DownloadManager request is queued, for the same URL and aimed at
        // Download/report.pdf. A toast with the app's exact text follows.
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(backend.baseUrl() + "files/report.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Download/report.pdf"));
        assertEquals("در حال دانلود...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThePageThenAsksForASecondPress() {
        launch();
        // Back first asks the page through window.canGoBack(). A "true" answer leads to
        // window.goBack(), and that answer ends the press without a toast.
        activity.onBackPressed();
        assertTrue(web().getLastEvaluatedJavascript().contains("window.canGoBack()"));
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(web().getLastEvaluatedJavascript().contains("window.goBack()"));
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());

        // On the next press the page answers "false". The app shows the press-again toast and does
        // not finish, so leaving takes one more press.
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("برای خروج دوباره دکمه بازگشت را بزنید.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void networkLossShowsTheErrorScreenAndItsReturnReloads() {
        launch();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The connected network info and the network are saved first, so they can be put back
        // later to signal the return.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        Network network = connectivity.getActiveNetwork();

        // Clearing the active network and calling onLost on every registered callback stands for a
        // lost connection. The error fragment must be shown within 600 ms of clock time.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(network);
        idle(600);
        // The error view is taken now, while it is shown, so that its retry button can be clicked
        // later.
        View error = fragment(MainActivity.NetworkErrorFragmentTagKey).requireView();
        assertFalse(fragment(MainActivity.NetworkErrorFragmentTagKey).isHidden());

        // Restoring the network and calling onAvailable reloads the WebView exactly once, with no
        // press on the retry button.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(network);
        idle(0);
        assertEquals(1, web().getReloadInvocations());

        // Retry hides the error fragment and shows the web view again.
        error.findViewById(R.id.network_retry_button).performClick();
        idle(0);
        assertTrue(fragment(MainActivity.NetworkErrorFragmentTagKey).isHidden());
        assertFalse(activity.webViewFragment.isHidden());
    }

    @Test
    public void deepLinkIsStoredSyncedOnceRemovedAndOpened() {
        // On a cold launch the link is loaded even though it carries notReload=1. The rules test
        // shows that such links are not loaded when they arrive as a new intent.
        String link = MainActivity.AppBaseUrl + "/invoice/7?notReload=1";
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The click is stored and sent in one DeepLinkClick/Sync request containing the link's
        // path. After a successful sync the row is deleted and no second request is sent.
        until(() -> !received("DeepLinkClick/Sync").isEmpty());

        assertTrue(received("DeepLinkClick/Sync").get(0).contains("invoice/7"));
        until(() -> database().deepLinkClicks().list().isEmpty());
        assertEquals(1, received("DeepLinkClick/Sync").size());
        assertEquals(link, web().getLastLoadedUrl());
    }

    @Test
    public void pushMessageIsStoredShownAndItsTapSyncsAndOpens() throws Exception {
        launchInstalled();
        String url = MainActivity.AppBaseUrl + "/news/3";
        // The keys mirror a push data payload. The three ids together identify the stored row, and
        // notificationId also becomes the id of the shown notification.
        Map<String, String> data = new HashMap<>();
        data.put("url", url);
        data.put("notificationId", "3");
        data.put("notificationSummaryId", "4");
        data.put("headerId", "5");
        data.put("title", "News");
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));

        assertNotNull(database().notifications().get(3, 4, 5));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));

        // The notification's saved content intent is delivered to the running activity as a tap.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // "ClickedAt":1 matches any click time that starts with the digit 1, such as an
        // epoch-millisecond value. It does not match 0, the value of an unclicked row.
        until(() -> received("Notification/Sync").stream().anyMatch(body -> body.contains("\"ClickedAt\":1")));
        // Once the click is synced the row is deleted and the notification's url is loaded.
        until(() -> database().notifications().listAll().isEmpty());
        assertEquals(url, web().getLastLoadedUrl());
    }

    @Test
    public void installIsRegisteredThenUpdatedWhenTheSnapshotChanges() {
        launchInstalled();
        // The device key stored in prefs is the one sent in ApplicationInstall/Create, and the
        // stored install snapshot records ApkVersionCode 1.
        String key = prefs().getString("device-unique-identifier-key", null);
        assertTrue(received("ApplicationInstall/Create").get(0).contains("\"DeviceUniqueKey\":\"" + key + "\""));
        String snapshot = prefs().getString("application-install-data-key", "");
        assertTrue(snapshot.contains("\"ApkVersionCode\":1"));
        // Destroying the activity lets the next launch run the install check again from the start.
        controller.destroy();

        // Lowering the stored version code to 0 makes the next launch see a changed snapshot. The
        // app sends Update, writes back the current snapshot, and never sends a second Create.
        prefs().edit().putString("application-install-data-key", snapshot.replace("\"ApkVersionCode\":1", "\"ApkVersionCode\":0")).commit();
        launch();
        until(() -> !received("ApplicationInstall/Update").isEmpty());
        until(() -> prefs().getString("application-install-data-key", "").equals(snapshot));
        assertEquals(1, received("ApplicationInstall/Create").size());
    }

    @Test
    public void pushTokenIsSentOnceTheInstallExistsAndThePageManagesTopics() {
        launchInstalled();
        // The token is sent only after the install exists. The sent flag is set after the request,
        // and the body carries the same token the app stored.
        until(() -> prefs().getBoolean(MainActivity.FirebaseTokenSentToServerKey, false));
        String token = prefs().getString(MainActivity.FirebaseTokenKey, null);
        assertTrue(received("ApplicationInstall/UpdateToken").get(0).contains("\"token\":\"" + token + "\""));
        // The app subscribes to the all-users topic on its own. The page adds and removes its own
        // topics through the JavaScript interface.
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains(MainActivity.FirebaseAllTopicKey));

        page().registerToTopic("offers");
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("offers"));
        page().unRegisterFromTopic("offers");
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("offers"));
    }

    @Test
    public void campaignAttributionIsStoredAndSent() {
        launchInstalled();
        // The listener the app registered with Metrix is called directly with ATTRIBUTED data, as
        // the library would call it.
        Metrix.getOnAttributionChangedListener().onAttributionChanged(new AttributionData(
                "ad", "set", "spring", "network", "sub", "tracker", AttributionStatus.ATTRIBUTED));
        // The stored campaign JSON holds the campaign name and this device's unique id. It is sent
        // later, and the synced flag marks that it was sent.
        assertTrue(prefs().getString("campaign-data-key", "").contains("\"campaign\":\"spring\""));
        assertTrue(prefs().getString("campaign-data-key", "").contains("\"deviceUniqueKey\":\"" + activity.getUniqueId() + "\""));

        until(() -> prefs().getBoolean("campaign-data-synced-key", false));
        assertTrue(received("ApplicationInstall/UpdateCampaignData").get(0).contains("\"attributionStatusName\":\"ATTRIBUTED\""));
    }

    @Test
    public void storeReferrerReportsThatTheStoreDoesNotSupportIt() {
        launchInstalled();
        // The store reports that it does not support the install referrer while its service is
        // available, and those two flags are what the backend receives.
        until(() -> prefs().getBoolean(MainActivity.GoogleReferralDataSyncedKey, false));
        String body = received("ApplicationInstall/UpdateGoogleReferrerData").get(0);
        assertTrue(body.contains("\"IsSupported\":false"));
        assertTrue(body.contains("\"IsServiceAvailable\":true"));
    }

    @Test
    public void referrerBroadcastIsStoredAndSentOnce() throws Exception {
        // The referrer broadcast arrives before any launch, so the value must be kept in storage
        // until an install exists to send it with.
        new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        launchInstalled();
        until(() -> prefs().getBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, false));
        // 30 s of clock time plus real time gives any repeat a chance to happen, so the count
        // below shows the value is sent exactly once.
        settle(30000);

        assertEquals(1, received("ApplicationInstall/UpdateBroadcastReferrerData").size());
        assertTrue(received("ApplicationInstall/UpdateBroadcastReferrerData").get(0).contains("utm_source"));
    }

    @Test
    public void loginTokenIsKeptOnceAcceptedAndLogoutClearsEverything() {
        launchInstalled();
        // The token is stored in prefs only after the backend accepts UpdateUser, which is why the
        // test waits for prefs rather than checking them at once.
        page().setJwtToken("jwt-1");
        until(() -> "jwt-1".equals(prefs().getString(MainActivity.JwtTokenKey, null)));
        assertEquals(1, received("ApplicationInstall/UpdateUser").size());
        assertEquals("jwt-1", page().getJwtToken());

        // One row is inserted in each table so that logout has data to clear.
        database().deepLinkClicks().insert(new DeepLinkClickModel());
        database().notifications().insert(new NotificationModel());
        // Logout empties the token and the init-data flag at once. The tables are emptied on
        // another thread, so the test waits for them.
        page().logout();
        assertEquals("", page().getJwtToken());
        assertFalse(prefs().contains(MainActivity.InitDataSentKey));
        until(() -> database().deepLinkClicks().list().isEmpty() && database().notifications().listAll().isEmpty());
    }

    @Test
    public void notificationChannelAsksPermissionThenCreatesTheChannelOrShowsTheMessage() {
        launch();
        // The page passes the message to show when the user denies the permission. The request
        // itself is posted, hence the idle before it is read.
        page().initNotificationChannel("Please allow notifications");
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // A denial shows the page's message as a toast and creates no channel. A grant on the same
        // request creates the default channel.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow notifications", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        String channel = activity.getString(R.string.default_notification_channel_id);
        assertNull(notifications.getNotificationChannel(channel));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(notifications.getNotificationChannel(channel));
    }

    @Test
    public void keyboardBarShowsThePageModelInOrderAndCallsThePage() {
        launch();
        page().shouldShowKeyboard(true);
        // Rows and buttons are listed out of order. The app sorts both by their order fields, so
        // row 1 comes first and, inside it, A (order 1) comes before B.
        page().setKeyboardModel("{\"backgroundColor\":\"#112233\",\"rows\":["
                + "{\"order\":2,\"buttons\":[{\"id\":\"c\",\"order\":1,\"text\":\"C\",\"textColor\":\"#000000\",\"backgroundColor\":\"#FFFFFF\"}]},"
                + "{\"order\":1,\"buttons\":[{\"id\":\"b\",\"order\":2,\"text\":\"B\",\"textColor\":\"#000000\",\"backgroundColor\":\"#FFFFFF\"},"
                + "{\"id\":\"a\",\"order\":1,\"text\":\"A\",\"textColor\":\"#FF0000\",\"backgroundColor\":\"#FFFFFF\",\"width\":40,\"height\":30}]}]}");
        idle(0);
        ViewGroup bar = activity.webViewFragment.requireView().findViewById(R.id.buttons_container);
        // The bar holds one child per row, and each child wraps the group that holds that row's
        // buttons.
        assertEquals(2, bar.getChildCount());
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        Button a = (Button) firstRow.getChildAt(0);
        assertEquals("A", a.getText().toString());
        assertEquals("B", ((Button) firstRow.getChildAt(1)).getText().toString());
        // "#FF0000" has no alpha, so it parses to the opaque 0xFFFF0000.
        assertEquals(0xFFFF0000, a.getCurrentTextColor());
        // Width is given in dp and rounded to pixels: 40 at density 1.0 stays 40, and at density
        // 2.75 it becomes 110.
        assertEquals(Math.round(40 * android.content.res.Resources.getSystem().getDisplayMetrics().density), a.getLayoutParams().width);

        // shouldShowKeyboard(true) alone leaves the bar hidden. It shows only once the soft
        // keyboard is reported visible.
        assertEquals(View.GONE, bar.getVisibility());
        activity.webViewFragment.onKeyboardVisibilityChanged(true);
        idle(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        a.performClick();
        // A click sends the button's id to the page inside try/catch, so a page without the
        // handler does not throw.
        assertEquals("try{window.softKeyboardButtonClick('a')}catch(error){}", web().getLastEvaluatedJavascript());
    }

    @Test
    public void excelFileIsDownloadedOpenedInExcelAndCachedFilesAreManaged() throws Exception {
        // The bytes are written where the local backend serves files, so files/sales.xlsx can be
        // downloaded.
        Files.write(new File(FILES, "sales.xlsx").toPath(), new byte[]{1, 2, 3});
        // As on a device, the public Documents folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        launch();
        // The file is saved under the provider's finca root and opened with an intent aimed at the
        // spreadsheet app's package. The page is then told to hide its loading state.
        page().openExcelFile(backend.baseUrl(), "files/sales.xlsx", "sales.xlsx");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent excel = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.microsoft.office.excel", excel.getPackage());
        assertEquals("content://ir.lantara.app.provider/finca/sales.xlsx", excel.getDataString());
        assertTrue(web().getLastEvaluatedJavascript().contains("hideExcelLoading"));

        // Base64.DEFAULT ends the text with a line break, and the page gets the same text back,
        // line break included.
        String base64 = Base64.encodeToString("table".getBytes(), Base64.DEFAULT);
        page().downloadBase64File(base64, "report.xlsx");
        assertEquals(base64, page().getExcelFile("report.xlsx"));
        page().loadExcelFile("report.xlsx");
        idle(0);
        assertEquals("try{window.loadExcelFile('" + base64 + "')}catch(error){}", web().getLastEvaluatedJavascript());
        // Deleting one file, or all of them, makes getExcelFile answer with an empty string rather
        // than failing.
        page().deleteFileFromCache("report.xlsx");
        assertEquals("", page().getExcelFile("report.xlsx"));
        page().downloadBase64File(base64, "other.xlsx");
        page().deleteAllFilesFromCache();
        assertEquals("", page().getExcelFile("other.xlsx"));
    }

    @Test
    public void imageIsSharedWithCaptionAndChooserTitle() throws Exception {
        // The app's own GIF is copied into the served folder, so the share has real image bytes to
        // download.
        Files.write(new File(FILES, "photo.gif").toPath(), Files.readAllBytes(Paths.get("src/main/res/raw/logo_animation.gif")));
        launch();
        page().shareImageWithUrl(backend.baseUrl(), "files/photo.gif", "photo.gif", "Look at this", "Share with");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The download lands in the provider's cache root. The chooser carries the page's title
        // and wraps a share intent with the caption and the file's content URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://ir.lantara.app.provider/cache/photo.gif", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void shortcutIsCreatedWithTheFetchedIconAndOpensItsUrl() throws Exception {
        Files.write(new File(FILES, "icon.gif").toPath(), Files.readAllBytes(Paths.get("src/main/res/raw/logo_animation.gif")));
        launch();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        String url = MainActivity.AppBaseUrl + "/orders";
        // The icon is fetched from the backend over the network, so pinning happens on another
        // thread and the test waits for the pinned shortcut.
        page().createShortcut("Orders", "My orders", "orders", backend.baseUrl() + "files/icon.gif", url);
        until(() -> !shortcuts.getPinnedShortcuts().isEmpty());

        ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Orders", shortcut.getShortLabel().toString());
        // A fresh activity launched with the shortcut's own intent must load the shortcut's URL.
        controller.destroy();
        launch(shortcut.getIntent());
        assertEquals(url, web().getLastLoadedUrl());
    }

    @Test
    public void pageQueriesAndActionsReachTheApp() {
        launch();
        // The values are written after launch, so the getters below must read prefs on each call.
        // The Metrix bridge returns the same campaign JSON as the main one.
        prefs().edit().putString("campaign-data-key", "{\"campaign\":\"c\"}").putString(MainActivity.GoogleReferralDataKey, "{\"g\":1}").commit();
        assertEquals(activity.getUniqueId(), page().getUniqueId());
        assertEquals("{\"campaign\":\"c\"}", page().getCampaignData());
        assertEquals("{\"g\":1}", page().getGoogleCampaignData());
        assertEquals("{\"campaign\":\"c\"}", ((ir.lantara.app.jsInterfaces.MetrixInterface) web().getJavascriptInterface("MetrixInterface")).getMetrixCampaignData());
        // Robolectric's default configuration uses light mode and the en_US locale. The user agent
        // must end with the app's own marker.
        assertFalse(page().isDarkMode());
        assertEquals("en_US", page().getLocale());
        assertTrue(page().getUserAgentString().endsWith("(android-web-view)"));

        // rateMe opens the store's details link for the app id. sendIntent builds its intent from
        // the page's data, action and target package.
        page().rateMe();
        assertEquals("market://details?id=ir.lantara.app", shadowOf(activity).getNextStartedActivity().getDataString());
        page().sendIntent("tel:123", Intent.ACTION_DIAL, "com.example.dialer");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, sent.getAction());
        assertEquals("com.example.dialer", sent.getPackage());

        // clearSoftCache clears only the cache, while clearCash also clears history. Both are
        // posted to the main thread, hence the idle after each.
        page().clearSoftCache();
        idle(0);
        assertTrue(web().wasClearCacheCalled());
        assertFalse(web().wasClearHistoryCalled());
        page().clearCash();
        idle(0);
        assertTrue(web().wasClearHistoryCalled());

        // The page can trigger the same delayed move off the splash, which completes after 3000 ms
        // of clock time.
        page().startFragmentChangeWithDelay();
        idle(3000);
        assertTrue(activity.splashFragment.isHidden());
    }

    @Test
    public void pageHearsPauseAndResumeAndTheWebViewStateIsSaved() {
        launch();
        // Pause and resume are passed on to the page as window.onPause and window.onResume, each
        // inside try/catch.
        controller.pause();
        assertEquals("try{window.onPause()}catch(error){}", web().getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("try{window.onResume()}catch(error){}", web().getLastEvaluatedJavascript());

        Bundle[] restored = new Bundle[1];
        // The fragment reads its webView field when it saves and restores, so a subclass that
        // records the bundle can be swapped in.
        activity.webViewFragment.webView = new WebView(activity) {
            @Override
            public WebBackForwardList saveState(Bundle outState) {
                outState.putString("page", "orders");
                return null;
            }

            @Override
            public WebBackForwardList restoreState(Bundle inState) {
                restored[0] = inState;
                return null;
            }
        };
        // Saving and then restoring with the same Bundle must hand restoreState exactly what
        // saveState wrote.
        Bundle state = new Bundle();
        activity.webViewFragment.onSaveInstanceState(state);
        activity.webViewFragment.onViewStateRestored(state);
        assertEquals("orders", restored[0].getString("page"));
    }

    @Test
    public void insetsSizeTheStatusBarPlaceholderAndPadTheContent() {
        // The activity is only created and started here, and the insets are dispatched to
        // content_root by hand.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        View root = activity.findViewById(R.id.content_root);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 60, 7, 40)).build();
        // The system bars take 5 px left, 60 top, 7 right and 40 bottom.
        ViewCompat.dispatchApplyWindowInsets(root, insets);

        // The top inset sizes the status-bar placeholder and the other three pad the content. The
        // static bottomPadding is top plus bottom: 60 + 40 = 100.
        assertEquals(View.VISIBLE, activity.placeHolder.getVisibility());
        assertEquals(60, activity.placeHolder.getLayoutParams().height);
        assertEquals(5, root.getPaddingLeft());
        assertEquals(7, root.getPaddingRight());
        assertEquals(40, root.getPaddingBottom());
        assertEquals(100, MainActivity.bottomPadding);
    }
}
