/*
 * Hosts the app's single screen. onCreate stacks a hidden web view fragment under a splash
 * fragment, sends launch links, notification taps and shortcut extras to the web view, and starts
 * background work that syncs push tokens, install-referrer data and Metrix attribution data. Most
 * public methods serve the JavaScript bridge objects given to both fragments, covering topics,
 * notifications, shortcuts, cached files, spreadsheet downloads, sharing and logout. Persistent
 * state lives in one private SharedPreferences file, and several flows poll with Handler delays
 * until the splash fragment is attached or has sent its init data.
 */
package ir.lantara.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.lantara.app.fragments.SplashFragment;
import ir.lantara.app.fragments.WebViewFragment;
import ir.lantara.app.helpers.CustomKeySamples;
import ir.lantara.app.helpers.models.CampaignDataModel;
import ir.lantara.app.jsInterfaces.JavaScriptInterface;
import ir.lantara.app.jsInterfaces.MetrixInterface;
import ir.lantara.app.network.FileDownloader;
import ir.lantara.app.network.FincaApiService;
import ir.lantara.app.network.models.UpdateGoogleReferrerDataRequestModel;
import ir.lantara.app.payment.GoogleInAppPurchase;
import ir.lantara.app.persistence.DeepLinkClickModel;
import ir.lantara.app.persistence.DeepLinkClickRepository;
import ir.lantara.app.persistence.NotificationModel;
import ir.lantara.app.services.ReferrerReceiver;
import ir.lantara.app.views.CustomConfirmDialog;
import ir.metrix.AttributionStatus;
import ir.metrix.Metrix;
import ir.metrix.webbridge.MetrixBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Origin of the pages the web view may open; onCreate appends it to validDomains, so
     * isUrlValid accepts links under this origin and any other domain added to that list.
     */
    public static final String AppBaseUrl           = "https://portal.example-corp.example";
    public static final String ApiBaseUrl           = "https://backend.example-corp.example";
    /**
     * Name of the private preferences file that every read and write in this class uses, both for
     * the named key constants below and for literal keys such as device-unique-identifier-key and
     * campaign-data-key.
     */
    public static final String SharedPreferencesKey = "MyPref";
    public static final String InitDataSentKey      = "init-data-sent-key";
    public static final String UserIdKey            = "UserId";
    public static final String JwtTokenKey          = "jwt-token-key";
    public static final String PortraitUrlsKey      = "PortraitUrlsKey";
    public static final String ShouldConsumePaymentsKey      = "ShouldConsumePaymentsKey";
    /**
     * Request code used by checkAndRequestPermissions and matched by the third branch of
     * onRequestPermissionsResult, which reloads the web view or shows a rationale.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code for the write-storage request made from the confirm dialog in openExcelFile; a
     * grant replays the remembered download with the saved static arguments.
     */
    private static final int RequestWritePermission         = 10500;
    public static String SplashFragmentTagKey               = "SplashFragmentKey";
    public static String WebViewFragmentTagKey              = "WebViewFragmentKey";
    public static String IntroductionFragmentTagKey         = "IntroductionFragmentKey";
    public static String NetworkErrorFragmentTagKey         = "NetworkErrorFragmentKey";
    public static String GoogleReferralDataKey              = "GoogleReferralDataKey";
    public static String GoogleReferralDataSyncedKey              = "GoogleReferralDataSyncedKey";
    /**
     * Request code for POST_NOTIFICATIONS; the result either creates the notification channel or
     * shows the message saved by initNotificationChannel.
     */
    private final int notificationPermissionCode            = 12222;
    /**
     * Extra key under which createShortcut stores the target URL; onCreate and onNewIntent read it
     * only when the intent has no usable url extra.
     */
    private final String shortcutWebviewUrl                 = "webviewUrl";
    public static final String FirebaseTokenKey  = "Token";
    public static final String FirebaseAuthTokenKey  = "AuthToken";
    /**
     * Flag that getFirebaseToken resets to false each time it stores a new push token; while it is
     * false, initInternetRequiredStuff resends the saved token on the next start.
     */
    public static final String FirebaseTokenSentToServerKey  = "TokenSentToServer";
    /**
     * Topic that subscribeToAll joins on every start, retrying once a second until the
     * subscription task succeeds.
     */
    public static final String FirebaseAllTopicKey           = "all-text-coding";
    /**
     * Delay in milliseconds before updateGoogleReferrerData tries again after a failed call or an
     * unsuccessful HTTP response.
     */
    public static final int RetryDelay                       = 10000; //10 seconds
    public GoogleInAppPurchase inAppPurchase;
    public static List<String> portraitUrls                  = new ArrayList<>();
    /**
     * Origins accepted by isUrlValid. The list is static, so it outlives the activity within the
     * process and onCreate appends AppBaseUrl again on each creation; repeated entries do not
     * change the result.
     */
    public static List<String> validDomains                  = new ArrayList<>();
    /**
     * Sum of the top and bottom system-bar insets in pixels, written once by the inset listener on
     * API 35 and above just before the web view fragment is asked to resize; it stays 0 on older
     * versions.
     */
    public static int bottomPadding                  = 0;


    public FirebaseAnalytics mFirebaseAnalytics;
    public FirebaseCrashlytics mCrashlytics;

    /**
     * Both fragments are created in onCreate and reached from many later callbacks; helpers that
     * can run early poll isAdded before using the splash fragment.
     */
    public SplashFragment splashFragment = null;
    public WebViewFragment webViewFragment = null;




    /**
     * Builds the layout, wires both fragments to shared bridge objects, handles the launching
     * intent and starts background syncing. The fragments must exist before the intent handling,
     * because that code calls webViewFragment.onNewUrl directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // View that fills the status bar area; it is made visible only on API 35 and above, where
        // the app is laid out edge to edge and content would otherwise sit under the bar.
        placeHolder = findViewById(R.id.android15statusBarPlaceHolder);


        // On older versions the placeholder keeps its layout visibility and no inset listener is
        // set, so bottomPadding stays 0.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            placeHolder.setVisibility(View.VISIBLE);

            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content_root), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                    // Only the first dispatch is applied; every later one is consumed unchanged,
                    // so the sizes measured first stay in effect for the life of the activity.
                    if(insetsUpdated)
                        return WindowInsetsCompat.CONSUMED;

                    insetsUpdated = true;

                    // Status and navigation bars are combined with the display cutout, so a notch
                    // taller than the status bar still pushes content down.
                    Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());


                    // Set the height of the dummy view to fill the status bar
                    ViewGroup.LayoutParams params = placeHolder.getLayoutParams();
                    // The placeholder takes the top inset as its height, so the root view can keep
                    // its own top padding unchanged.
                    params.height = systemInsets.top;
                    placeHolder.setLayoutParams(params);

                    // Left, right and bottom insets become padding while the top is left to the
                    // placeholder. Example: top 96 and bottom 48 give a placeholder height of 96
                    // and bottomPadding 144.
                    ViewCompat.setPaddingRelative(v, systemInsets.left, v.getPaddingTop(), systemInsets.right, systemInsets.bottom);
                    bottomPadding = systemInsets.top + systemInsets.bottom;
                    // Checked for null because the listener is registered before the fragments are
                    // created in onCreate; once the fragment exists, it re-reads bottomPadding to
                    // size the web view.
                    if(webViewFragment != null)
                        webViewFragment.adjustWebviewSize();

                    // Consume these insets so they are not used by
                    // child views.
                    return WindowInsetsCompat.CONSUMED;
                }
            });

        }

        // Runs before any code reads the stored device ID or token, so a mismatched ID and
        // everything tied to it are wiped first.
        clearVersion14Bug();

        mCrashlytics = FirebaseCrashlytics.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);


        // One JavaScript bridge and one attribution bridge are shared by both fragments, so the
        // splash and main pages act on the same objects.
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        MetrixInterface mi = new MetrixInterface(this);
        // The attribution listener is registered before the fragments are added; onNewCampaignData
        // waits until the splash fragment is attached before forwarding.
        subscribeToCampaignData();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        splashFragment = new SplashFragment();
        splashFragment.jsInterface = jsi;
        splashFragment.metrixInterface = mi;

        webViewFragment = new WebViewFragment();
        webViewFragment.jsInterface = jsi;
        webViewFragment.metrixInterface = mi;

        // The web view fragment is added hidden beneath the splash fragment so it can load while
        // the splash shows; both go into one transaction with tags so they can be found later by
        // tag.
        transaction.add(R.id.fragment_container, webViewFragment, WebViewFragmentTagKey).hide(webViewFragment);
        transaction.add(R.id.fragment_container, splashFragment, SplashFragmentTagKey);
        transaction.commit();

        // Appending here, before the intent is handled, is needed because every URL check below
        // goes through isUrlValid.
        validDomains.add(AppBaseUrl);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // The status bar and the placeholder get the same light grey, so the top strip looks the
        // same whether or not the placeholder is visible.
        getWindow().setStatusBarColor(Color.rgb(234, 238, 241));
        placeHolder.setBackgroundColor(Color.rgb(234,238,241));

        // Created on every onCreate; onPause, onResume and onDestroy forward the lifecycle to it.
        inAppPurchase = new GoogleInAppPurchase(this);



        Intent intent = getIntent();

        // Launch intent handling: a data URI is a deep link, extras come from a notification tap
        // or a pinned shortcut.
        if(intent != null){
            if(intent.getData() != null){
                String url = intent.getData().toString();
                // Every launch link is recorded for sync, even one that is not opened below.
                deepLinkClicked(url);
                // At launch, only a link on a valid domain that contains notReloadKeyword is sent
                // to the web view; onNewIntent uses the opposite condition for view links.
                if(!url.isEmpty() && MainActivity.isUrlValid(url) && url.contains(notReloadKeyword)){
                    webViewFragment.onNewUrl(url);
                }
            }

            Bundle extras = intent.getExtras();
            if(extras != null) {
                // The url extra takes priority; the shortcut extra is read only when url is
                // missing, empty or fails isUrlValid.
                String url = extras.getString("url");
                if (url != null && !url.isEmpty() && MainActivity.isUrlValid(url)) {
                    // Logging is posted to the main looper so it runs after onCreate returns and
                    // the fragments are committed; logNotification then moves the work to a
                    // background thread.
                    new Handler().postDelayed(() -> {
                        logNotification(extras, this);
                    }, 1);
                    webViewFragment.onNewUrl(url);
                } else {
                    url = extras.getString(shortcutWebviewUrl);
                    if (url != null && !url.isEmpty() && MainActivity.isUrlValid(url)) {
                        webViewFragment.onNewUrl(url);
                        mFirebaseAnalytics.logEvent("shortcut_opened", extras);
                    }

                }
            }
        }

        // Starts token resending, crash-report keys and the install-referrer lookup off the main
        // thread.
        initInternetRequiredStuff();
        // connectivityManager must be assigned before registerNetworkCallback, which registers the
        // callback through this field.
        connectivityManager =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkCallback();

    }

    /**
     * Set by the first inset dispatch; blocks later dispatches from recalculating the placeholder
     * and padding.
     */
    private boolean insetsUpdated = false;

    /**
     * Opens a downloaded spreadsheet in one specific office app chosen by package name. The file
     * is found by name in a subfolder of the public Documents directory.
     */
    private void openInMicrosoftExcel(String fileName,Uri url,File file) {
        try{
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Finca");

            File excelFile = new File(folder, fileName);

            // When that file does not exist nothing happens and no message is shown.
            if(excelFile.exists()){
                // Wraps the file in a content URI from this app's FileProvider, whose authority is
                // the package name plus .provider, so the other app can open it.
                Uri fileUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".provider",
                        excelFile
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Naming the package makes startActivity throw ActivityNotFoundException when that
                // app is absent; the catch below turns any exception into the not-installed
                // message.
                intent.setPackage("com.microsoft.office.excel");

                intent.setDataAndType(fileUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                // Read and write grants let the target app open and save through the content URI
                // without storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } catch (Exception e) {
            webViewFragment.showExcelNotInstalledMessage();
        }


    }

    /**
     * Forwards attribution data to the splash fragment, re-posting itself every 500 ms until the
     * fragment exists and is added; the model is captured, so a late attach still receives the
     * same data.
     */
    public void onNewCampaignData(CampaignDataModel campaignDataModel){
        if(splashFragment == null || !splashFragment.isAdded()){
            new Handler().postDelayed(() -> {
                onNewCampaignData(campaignDataModel);
            }, 500);
            return;
        }
        splashFragment.sendCampaignData(campaignDataModel);
    }

    /**
     * Seeds lastNetworkState from the current connection so the first callback acts only on a real
     * change. Callbacks are registered only on API 26 and above; older devices get no live network
     * updates.
     */
    private void registerNetworkCallback(){
        lastNetworkState = isNetworkAvailable();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChanged(true);
                }

                @Override
                public void onLost(Network network) {
                    onNetworkChanged(false);
                }
            };

            // Matches networks with internet capability; onAvailable and onLost fire per network,
            // so a switch between two networks can produce onLost for one while the other is still
            // up.
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        }
    }

    /**
     * Acts only when the status differs from the last one recorded.
     */
    private void onNetworkChanged(boolean status){
        if (lastNetworkState != status){
            // A loss is recorded at once, then rechecked after 500 ms against the active network,
            // so a quick handover does not show the error page.
            if(!status){
                lastNetworkState = status;
                new Handler().postDelayed(() -> {
                    if (!isNetworkAvailable()) {
                        webViewFragment.showNetworkError();
                    }
                }, 500);
                return;
            }if(webViewFragment != null && webViewFragment.isAdded()){
                lastNetworkState = status;
                webViewFragment.reload();
            }
        }

    }

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean lastNetworkState = false;
    public View placeHolder;
    /**
     * True for 2000 ms after a back press that the page did not handle; handleDoubleBackExit exits
     * if a second such press arrives in that window.
     */
    private boolean firstBackPressed = false;

    /**
     * Runs startup network work on a single-thread executor; shutdown right after execute lets the
     * queued task finish and then ends the thread.
     */
    private void initInternetRequiredStuff() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Prepares a looper on the worker thread so code reached from here that constructs a
            // Handler without an explicit looper does not throw.
            if(Looper.myLooper() == null)
                Looper.prepare();



         SharedPreferences preferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);


            // If a token stored on an earlier run has not been confirmed as sent, it is resent
            // now, before a possibly newer token is fetched.
            boolean tokenSentToServer = preferences.getBoolean(FirebaseTokenSentToServerKey, false);

            if (!tokenSentToServer) {
                String token = preferences.getString(FirebaseTokenKey, "");
                if (!token.isEmpty()) {
                    splashFragment.sendFirebaseToken(token);
                }
            }

            // Fetches the current push token, subscribes to the all topic and caches the
            // installation token.
            getFirebaseToken();

            // Sets sample custom keys for crash reports and starts tracking network state through
            // a helper built on the application context.
            CustomKeySamples customKeySamples = new CustomKeySamples(this.getApplicationContext());
            customKeySamples.setSampleCustomKeys();
            customKeySamples.updateAndTrackNetworkState();


            // Connects to the Play install referrer service; the response code in the listener
            // decides what is reported to the backend.
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        // The store cannot give referrer data: the backend is told it is
                        // unsupported but reachable, only while no referrer JSON has been saved
                        // locally.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Store app.
                            SharedPreferences preferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
                            String referralDataSaved = preferences.getString(MainActivity.GoogleReferralDataKey, "");
                            if(referralDataSaved.isEmpty()) {
                                UpdateGoogleReferrerDataRequestModel requestModel = new UpdateGoogleReferrerDataRequestModel();
                                requestModel.DeviceUniqueKey = getUniqueId();
                                requestModel.Data = "";
                                requestModel.IsSupported = false;
                                requestModel.IsServiceAvailable = true;
                                updateGoogleReferrerData(requestModel);
                            }
                            break;
                        // Connected: builds JSON from the referrer URL, the instant-app flag, the
                        // install version and four timestamps in seconds, client and server side,
                        // for the click and for the install start.
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();

                                // Conversion the response to a param String
                                JsonObject referralParams = new JsonObject();
                                referralParams.addProperty("referrerUrl", response.getInstallReferrer());
                                referralParams.addProperty("googlePlayInstantParam", response.getGooglePlayInstantParam());
                                referralParams.addProperty("installVersion", response.getInstallVersion());
                                referralParams.addProperty("referrerClickTimestampSeconds", response.getReferrerClickTimestampSeconds());
                                referralParams.addProperty("referrerClickTimestampServerSeconds", response.getReferrerClickTimestampServerSeconds());
                                referralParams.addProperty("installBeginTimestampSeconds", response.getInstallBeginTimestampSeconds());
                                referralParams.addProperty("installBeginTimestampServerSeconds", response.getInstallBeginTimestampServerSeconds());
                                Gson gson = new Gson();
                                String json = gson.toJson(referralParams);
                                SharedPreferences sharedPreferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);

                                String referralData = sharedPreferences.getString(MainActivity.GoogleReferralDataKey, "");
                                boolean referralSynced = sharedPreferences.getBoolean(MainActivity.GoogleReferralDataSyncedKey, false);
                                // Sends when no send has been confirmed or the data differs from
                                // the saved copy. The JSON is saved before the request, and only a
                                // successful response sets the synced flag, so an unconfirmed send
                                // is repeated on a later start.
                                if(!referralSynced || !referralData.equals(json)) {
                                    if (json != null && !json.isEmpty()) {

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString(MainActivity.GoogleReferralDataKey, json);
                                        editor.apply();
                                        UpdateGoogleReferrerDataRequestModel requestModel = new UpdateGoogleReferrerDataRequestModel();
                                        requestModel.IsServiceAvailable = true;
                                        requestModel.IsSupported = true;
                                        requestModel.DeviceUniqueKey = getUniqueId();
                                        requestModel.Data = json;
                                        updateGoogleReferrerData(requestModel);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure reading the details is only recorded; nothing is saved
                                // or sent, and the next start tries again.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                        // The service could not be reached: the backend is told it is supported
                        // but unavailable, under the same no-saved-data condition as above.
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection could not be established.
                            SharedPreferences preferences2 = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
                            String referralDataSaved2 = preferences2.getString(MainActivity.GoogleReferralDataKey, "");
                            if(referralDataSaved2.isEmpty()) {
                                UpdateGoogleReferrerDataRequestModel requestModel = new UpdateGoogleReferrerDataRequestModel();
                                requestModel.DeviceUniqueKey = getUniqueId();
                                requestModel.Data = "";
                                requestModel.IsSupported = true;
                                requestModel.IsServiceAvailable = false;
                                updateGoogleReferrerData(requestModel);
                            }
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        });
        // The task keeps running after shutdown; the referrer listener itself is called back later
        // by the client.
        executor.shutdown();
    }


    /**
     * Kept as a field so onDestroy can end the connection when it is ready.
     */
    private InstallReferrerClient referrerClient;

    /**
     * Sends referrer data to the backend. It polls every 500 ms on the main looper until the
     * device is online and the splash fragment has sent its init data, then retries every
     * RetryDelay ms after any failure with no limit, until a success sets
     * GoogleReferralDataSyncedKey.
     */
    private void updateGoogleReferrerData(UpdateGoogleReferrerDataRequestModel requestModel) {
        if (!isNetworkAvailable()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateGoogleReferrerData(requestModel);
            }, 500);
            return;
        }
        if (!splashFragment.initDataSent) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateGoogleReferrerData(requestModel);
            }, 500);
            return;

        }

        // The first call arrives on the executor thread, which may lack a looper; later calls come
        // from the main looper, where this check is false.
        if (Looper.myLooper() == null)
            Looper.prepare();


        // Re-read on each attempt, so a retry always carries the device ID stored at that moment.
        requestModel.DeviceUniqueKey = getUniqueId();

        Call<Void> call = FincaApiService.getInstance().updateGoogleReferrerData(requestModel);
        try {
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // A non-2xx response is treated like a network failure and retried after
                    // RetryDelay.
                    if (!response.isSuccessful()) {
                        new Handler().postDelayed(() -> {
                            updateGoogleReferrerData(requestModel);
                        }, RetryDelay);
                        return;
                    }
                    SharedPreferences.Editor editor = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE).edit();
                    editor.putBoolean(MainActivity.GoogleReferralDataSyncedKey, true);
                    editor.apply();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    new Handler().postDelayed(() -> {
                        updateGoogleReferrerData(requestModel);
                    }, RetryDelay);
                }
            });
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }
    }

    /**
     * Checks the url against each entry of validDomains; a match must be exact or followed by a
     * slash, question mark or hash. Example: AppBaseUrl plus /home?a=1 passes, AppBaseUrl alone
     * also passes.
     */
    public static boolean isUrlValid(String url){
        for(int i= 0; i<validDomains.size(); i++){
            String domain = validDomains.get(i);
            // The domain must end the host: "https://portal.example-corp.example.other" is another site.
            if(url.startsWith(domain) && (url.length() == domain.length() || "/?#".indexOf(url.charAt(domain.length())) >= 0))
                return true;
        }
        return false;
    }

    /**
     * Runs a script in the web view and discards its result; does nothing when the fragment has
     * not been created.
     */
    public void evaluateJavaScript(String jsCode){
        if (webViewFragment == null) {
            return;
        }
        webViewFragment.webView.evaluateJavascript(jsCode, value -> {

        });
    }

    /**
     * Delegates to the web view fragment; clearSoftCache passes true to the fragment's version.
     */
    public void clearCache() {
        webViewFragment.clearCache();
    }

    public void clearSoftCache() {
       webViewFragment.clearSoftCache(true);
    }

    /**
     * Opens this app's store listing through a market: URI, which needs an installed app that
     * handles that scheme.
     */
    public void rateMe(){
        final String playLink = "market://details?id=" + getPackageName();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(playLink));
        startActivity(browserIntent);
    }


    /**
     * Builds an intent from the caller's action and link; a non-empty package name limits it to
     * that app, otherwise the system picks a handler.
     */
    public void sendIntent(String link, String action, String packageName){
        Intent sendIntent = new Intent();
        sendIntent.setAction(action);
        sendIntent.setData(Uri.parse(link));

        if(packageName != null && !packageName.isEmpty())
            sendIntent.setPackage(packageName);

        startActivity(sendIntent);
    }

    /**
     * True only when an active network exists and reports itself connected; a null
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if(connectivityManager != null){
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Dispatches on the request code; every path ends in the superclass call below except the
     * storage branch, which returns first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == RequestWritePermission){

            // A grant replays the last blocked download from the static fields saved by
            // openExcelFile; a denial only shows a toast.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openExcelFile(lastExcelBaseUrl, lastExcelFileUrl, lastExcelFileName);
                return;
            }else{

                Toast.makeText(this, "فینکا برای ذخیره کردن فایل اکسل به دسترسی کارت حافظه نیاز دارد.", Toast.LENGTH_SHORT).show();
                return;
            }

        }  else if(requestCode == notificationPermissionCode){

            // On denial, the toast appears only when initNotificationChannel stored a non-empty
            // message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, create notification channel
                createNotificationChannel();
            } else {
                // Permission denied
                if(notificationNotAllowMessage != null && !notificationNotAllowMessage.isEmpty()) {
                    Toast.makeText(this, notificationNotAllowMessage, Toast.LENGTH_SHORT).show();
                }
            }

        } else if(requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS){
            // INTERNET starts as granted, so a result that does not list it still counts as
            // granted; entries from the result then overwrite it.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);

            if (grantResults.length > 0) {
                // Example: a result that lists only ACCESS_NETWORK_STATE as denied leaves INTERNET
                // granted, so the web view reloads.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                    webViewFragment.reload();
                } else {
                    // When a rationale is due, the dialog's positive button asks again and its
                    // negative button finishes the activity and ends the process; otherwise a long
                    // toast points the user to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                        showDialogOK("اپلیکیشن برای ادامه کار، نیاز به دسترسی اینترنت دارد.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                checkAndRequestPermissions();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                finish();
                                                System.exit(0);
                                                break;
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, "به تنظیمات رفته و دسترسی های لازم فعال کنید.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Function to generate a unique identifier
    public String getUniqueId() {
        // Returns the cached ID when one is stored. Otherwise it derives one and caches it:
        // ANDROID_ID when present, else manufacturer, model, product and board joined by dashes,
        // else a random UUID when all four are empty, which is the only way the joined text equals
        // three dashes.
        SharedPreferences preferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        String savedUniqueId = preferences.getString("device-unique-identifier-key", null);
        if (savedUniqueId != null && !savedUniqueId.isEmpty()) {
            return savedUniqueId;
        }

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if(androidId != null && !androidId.isEmpty()){
            savedUniqueId = androidId;
        }else {
            savedUniqueId = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.BOARD;
            if(savedUniqueId.equals("---"))
                savedUniqueId = UUID.randomUUID().toString();
        }

        // Caching keeps the ID stable across launches even in the random UUID case.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device-unique-identifier-key", savedUniqueId);
        editor.apply();

        return savedUniqueId;
    }

    /**
     * Same derivation as getUniqueId without reading or writing the cache; in the three-dash case
     * it returns a new random UUID on each call.
     */
    public String getUniqueIdWithoutCache() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if(androidId != null && !androidId.isEmpty()){
            return androidId;
        }else {
            String savedUniqueId = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.BOARD;
            if(savedUniqueId.equals("---"))
                return UUID.randomUUID().toString();
            else
                return savedUniqueId;
        }
    }

    /**
     * Returns the stored attribution JSON, or an empty string when none was saved.
     */
    public String getCampaignData(){
        SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        String json = preferences.getString("campaign-data-key", null);
        if(json != null){
            return json;
        }
        return "";
    }

    /**
     * Registers a Metrix attribution listener. Each callback maps the attribution fields into a
     * CampaignDataModel, serialises it with Gson and, unless identical JSON is already marked
     * synced, stores it with the synced flag cleared and forwards it to the splash fragment.
     */
    private void subscribeToCampaignData() {
        try {
            Metrix.setOnAttributionChangedListener(attributionData -> {
                try {
                    CampaignDataModel campaignDataModel = new CampaignDataModel();
                    campaignDataModel.adsName = attributionData.getAcquisitionAd();
                    campaignDataModel.adsGroup= attributionData.getAcquisitionAdSet();
                    campaignDataModel.campaign= attributionData.getAcquisitionCampaign();
                    campaignDataModel.adsNetwork= attributionData.getAcquisitionSource();
                    campaignDataModel.adsSubGroup = attributionData.getAcquisitionSubId();
                    campaignDataModel.trackerToken = attributionData.getTrackerToken();
                    // Every record carries this fixed version label regardless of the attribution
                    // source.
                    campaignDataModel.version = "myket";
                    AttributionStatus attributionStatus = attributionData.getAttributionStatus();
                    if(attributionStatus != null){
                        // The status is sent both as its ordinal and its name; the ordinal follows
                        // the enum's declaration order in the library.
                        campaignDataModel.attributionStatusOrdinal = attributionStatus.ordinal();
                        campaignDataModel.attributionStatusName = attributionStatus.name();
                    }
                    // The device ID is part of the serialised JSON, so a change of ID also counts
                    // as new data in the comparison below.
                    campaignDataModel.deviceUniqueKey = getUniqueId();

                    Gson gson = new Gson();
                    String json = gson.toJson(campaignDataModel);


                    SharedPreferences sharedPreferences = this.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);

                    String campaignData = sharedPreferences.getString("campaign-data-key", "");
                    boolean campaignDataSynced = sharedPreferences.getBoolean("campaign-data-synced-key", false);
                    // Skips only when the same JSON was already confirmed; unchanged but
                    // unconfirmed data is forwarded again.
                    if(campaignDataSynced && campaignData.equals(json))
                        return;

                    if(json != null && !json.isEmpty()){
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("campaign-data-key", json);
                        editor.putBoolean("campaign-data-synced-key", false);
                        editor.apply();

                        onNewCampaignData(campaignDataModel);
                    }
                } catch (Exception e) {
                    // Any mapping or storage error inside one callback is recorded and that
                    // callback's data is dropped.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Releases the web bridge, the purchase helper, the network callback and the referrer
     * connection before the superclass call; the callback is unregistered under the same API check
     * used to register it.
     */
    @Override
    protected void onDestroy() {
        MetrixBridge.unregister();
        inAppPurchase.onDestroy();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && networkCallback != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);

        if(referrerClient != null && referrerClient.isReady())
            referrerClient.endConnection();


        super.onDestroy();
    }

    /**
     * Back is offered to the page first; the app moves toward exit only when the page reports it
     * cannot or did not go back.
     */
    @Override
    public void onBackPressed() {
        checkBack();
    }

    /**
     * Asks the page in two steps through window.canGoBack and window.goBack, whose scripts catch
     * their own errors and return false. Anything other than "true" from the first step, or
     * "false" from the second, and any exception here, leads to handleDoubleBackExit.
     */
    private void checkBack(){

        try {
            String script = "(function() { try{return window.canGoBack();}catch{return false;}})();";
            webViewFragment.webView.evaluateJavascript(script, s -> {
                try {
                    String canGoBack = String.valueOf(s);
                    if(canGoBack.equalsIgnoreCase("true")){
                        String goBackScript = "(function() { try{window.goBack(); return true;}catch{return false;}})();";
                        webViewFragment.webView.evaluateJavascript(goBackScript, s1 -> {
                            try{
                                String goBacked = String.valueOf(s1);
                                // Only an explicit false from goBack leads to the exit path; true
                                // or any other value leaves the page to handle the navigation.
                                if(goBacked.equalsIgnoreCase("false")){
                                    handleDoubleBackExit();
                                    return;
                                }
                            }catch (Exception e){
                                getCrashlytics().recordException(e);
                                handleDoubleBackExit();
                                return;
                            }

                        });
                    }else{
                        handleDoubleBackExit();
                        return;
                    }
                }catch(Exception e){
                    getCrashlytics().recordException(e);
                    handleDoubleBackExit();
                    return;
                }

            });
        } catch (Exception e){
            getCrashlytics().recordException(e);
            handleDoubleBackExit();
            return;
        }

    }

    /**
     * The first unhandled press shows a hint and arms a 2000 ms window; a second press inside it
     * finishes and ends the process. Example: presses at 0 and 1500 ms exit, presses at 0 and 2500
     * ms show the hint twice.
     */
    private void handleDoubleBackExit() {
        if (firstBackPressed) {
            // Second back press within the delay
            finish();
            System.exit(0);
        } else {
            firstBackPressed = true;

            Toast.makeText(this, "برای خروج دوباره دکمه بازگشت را بزنید.", Toast.LENGTH_SHORT).show();

            // Reset firstBackPressed after the delay
            new Handler(getMainLooper()).postDelayed(() -> firstBackPressed = false, 2000);
        }

    }

    /**
     * Completes the web view's pending file-chooser callback, which is static and cleared after
     * each delivery.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, including a cancel, delivers null so the page can open the chooser
        // again; the try covers the case where no callback is pending.
        if(resultCode != RESULT_OK){
            try{
                WebViewFragment.fileUploadCallback.onReceiveValue(null);
            } catch (Exception e){
                getCrashlytics().recordException(e);
            }
            WebViewFragment.fileUploadCallback = null;
            return;
        }

        Uri[] r = null;

        // With no intent data the camera photo path saved by the fragment is used; otherwise the
        // single data URI from the result.
        if(requestCode == WebViewFragment.FILE_CHOOSER_REQUEST_CODE){
            if (WebViewFragment.fileUploadCallback == null) {
                return;
            }

            if (data == null) {
                if (WebViewFragment.cameraPhotoPath != null) {
                    r = new Uri[]{Uri.parse(WebViewFragment.cameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    r = new Uri[]{Uri.parse(dataString)};
                }
            }

        }


        // For an OK result with another request code, r stays null and the callback receives null.
        WebViewFragment.fileUploadCallback.onReceiveValue(r);
        WebViewFragment.fileUploadCallback = null;
    }

    /**
     * Stores each deep link with its click time in milliseconds, a random client ID and the link
     * in the local database on a background thread, then schedules syncDeepLinkClicks on the main
     * looper 100 ms later.
     */
    public void deepLinkClicked(String url){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if(Looper.myLooper() == null)
                Looper.prepare();

            AppDatabase database = AppDatabase.getDatabase(this);
            DeepLinkClickRepository deepLinkClickRepository = database.deepLinkClicks();
            DeepLinkClickModel deepLinkClickModel =  new DeepLinkClickModel();
            deepLinkClickModel.ClickedAt = System.currentTimeMillis();
            deepLinkClickModel.ClientId = UUID.randomUUID().toString();
            deepLinkClickModel.Link = url;
            deepLinkClickRepository.insert(deepLinkClickModel);
            new Handler(Looper.getMainLooper()).postDelayed(() -> syncDeepLinkClicks(), 100);
        });
        executor.shutdown();
    }

    /**
     * Polls every 500 ms until the splash fragment exists and is added, then lets it upload the
     * stored clicks.
     */
    private void syncDeepLinkClicks() {
        if( splashFragment == null || !splashFragment.isAdded()) {
            new Handler().postDelayed(() -> syncDeepLinkClicks(), 500);
            return;
        }
        splashFragment.syncDeepLinkClicks();
    }

    /**
     * Handles intents delivered to the already running activity; the whole body sits in one try,
     * so any error is recorded and the intent is dropped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        if(intent != null) {
            try {
                Uri data = intent.getData();

                if(data != null){
                    String url = data.toString();
                    // Every incoming link is recorded for sync, whether or not it is opened.
                    deepLinkClicked(url);
                }



                String action = intent.getAction();

                if(Intent.ACTION_VIEW.equals(action)){

                    if(data != null){
                        String url = data.toString();
                        // Unlike onCreate, a view link on a valid https domain is opened only when
                        // it does not contain notReloadKeyword.
                        if(url.startsWith("https") && MainActivity.isUrlValid(url)){
                            if (!data.toString().contains(notReloadKeyword)) {
                                webViewFragment.onNewUrl(data.toString());
                            }
                        }else{
                            // Links that are not https or not on a valid domain fall back to their
                            // callback query parameter. Example: a non-https link whose callback
                            // is a valid-domain URL opens that URL. For an opaque URI
                            // getQueryParameter throws and the outer catch records it.
                            url = data.getQueryParameter("callback");
                            if(url != null && !url.isEmpty() && MainActivity.isUrlValid(url) && !url.contains(notReloadKeyword)){
                                webViewFragment.onNewUrl(url);
                            }
                        }
                    }
                }else{
                    Bundle extras = intent.getExtras();
                    if(extras != null) {
                        String url = extras.getString("url");
                        if (url != null && !url.isEmpty()) {
                            // A url extra is logged as a notification click even when it fails
                            // isUrlValid; only a valid URL without notReloadKeyword is opened.
                            new Handler().postDelayed(() -> {
                                logNotification(extras, getApplicationContext());
                            }, 1);

                            if(MainActivity.isUrlValid(url) && !url.contains(notReloadKeyword))
                                webViewFragment.onNewUrl(url);
                        }else {
                            // The shortcut extra is read only when the url extra is missing or
                            // empty; shortcut links are opened regardless of notReloadKeyword.
                            url = extras.getString(shortcutWebviewUrl);
                            if (url != null && !url.isEmpty() && MainActivity.isUrlValid(url)) {
                                webViewFragment.onNewUrl(url);
                                mFirebaseAnalytics.logEvent("shortcut_opened", extras);
                            }
                        }
                    }
                }
            }catch (Exception e){
                getCrashlytics().recordException(e);
            }
        }

    }

    /**
     * Marker substring in a URL: onCreate opens a launch link only when it is present, and
     * onNewIntent opens view and notification links only when it is absent.
     */
    private static final String notReloadKeyword = "notReload";

    /**
     * The purchase helper receives the activity's pause and resume events.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inAppPurchase.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        inAppPurchase.onResume();
    }

    /**
     * Looks up the shared instance on each call instead of using mCrashlytics, so it does not
     * depend on onCreate having assigned that field.
     */
    private FirebaseCrashlytics getCrashlytics()
    {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * Fetches the push token and retries every second after a failure. Each successful token goes
     * to the Metrix bridge; a token that differs from the stored one is saved with the sent flag
     * cleared and passed to the splash fragment.
     */
    public void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        new Handler().postDelayed(() -> {
                            getFirebaseToken();
                        }, 1000);
                        return;
                    }

                    // Get the new FCM registration token
                    String newToken = task.getResult();

                    MetrixBridge.getDefaultInstance().setPushToken(newToken);

                    Context context = getApplicationContext();
                    SharedPreferences sharedPreferences = context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);

                    // Compare with the last stored token
                    String lastStoredToken = sharedPreferences.getString(MainActivity.FirebaseTokenKey, null);
                    // An unchanged token stops here, so the server is not sent the same token
                    // twice from this path.
                    if (newToken.equals(lastStoredToken)) {
                        return;
                    }

                    // Save the new token to SharedPreferences
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(MainActivity.FirebaseTokenKey, newToken);
                    editor.putBoolean(MainActivity.FirebaseTokenSentToServerKey, false);
                    editor.apply();

                    splashFragment.sendFirebaseToken(newToken);
                });
        // Starts the topic subscription without waiting for the token result.
        subscribeToAll();
        // Reads the installation auth token without forcing a refresh and stores it only when it
        // differs from the saved value; a failed task is not retried.
        FirebaseInstallations.getInstance().getToken(false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String newToken = task.getResult().getToken();
                        Context context = getApplicationContext();
                        SharedPreferences sharedPreferences = context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);

                        // Compare with the last stored token
                        String lastStoredToken = sharedPreferences.getString(MainActivity.FirebaseAuthTokenKey, null);
                        if (newToken.equals(lastStoredToken)) {
                            return;
                        }

                        // Save the new token to SharedPreferences
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(MainActivity.FirebaseAuthTokenKey, newToken);
                        editor.apply();

                    }
                });

    }

    /**
     * Subscribes to the all topic, retrying every second with no limit until the task succeeds.
     */
    public void subscribeToAll() {
        FirebaseMessaging.getInstance().subscribeToTopic(FirebaseAllTopicKey)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        new Handler().postDelayed(() -> {
                            subscribeToAll();
                        }, 1000);

                    }
                });
    }

    /**
     * Topic changes asked for by the page; the result is not checked, so failures are silent.
     */
    public void registerToTopic(String topicName) {
        FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                .addOnCompleteListener(task -> {
                });
    }

    public void unRegisterFromTopic(String topicName) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                .addOnCompleteListener(task -> {
                });
    }

    /**
     * Saves the refusal message for onRequestPermissionsResult, then on the UI thread asks for
     * POST_NOTIFICATIONS on API 33 and above or creates the channel directly on API 26 to 32;
     * below 26 nothing happens because channels do not exist there.
     */
    public void initNotificationChannel(String notAllowMessage) {

        notificationNotAllowMessage = notAllowMessage;

        runOnUiThread(() -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationPermissionCode);
                    } else {
                        // Permission already granted, create notification channel
                        createNotificationChannel();
                    }
                } else {
                    createNotificationChannel();
                }
            }

        });

    }

    /**
     * Creates the default channel with high importance, lights, vibration and the default
     * notification sound. Creating a channel that already exists keeps the user's importance and
     * sound settings, so changes here mostly reach new installs.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        // The channel id and name come from string resources, so push messages addressed to that
        // id use these settings.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelDescription = "finca channel";


        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(sound, audioAttributes);

        notificationManager.createNotificationChannel(channel);

    }

    /**
     * On a background thread, logs a notification_click analytics event with the tapped
     * notification's extras, sets any stored JWT on the API client, then lets the splash fragment
     * report the click.
     */
    public void logNotification(Bundle extra, Context context){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if(Looper.myLooper() == null)
                Looper.prepare();



            FirebaseAnalytics.getInstance(this).logEvent("notification_click", extra);

            SharedPreferences sp = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
            String token = sp.getString(MainActivity.JwtTokenKey,null);
            if(token != null && !token.isEmpty()){
                FincaApiService.setToken(token);
            }
            splashFragment.logNotification(extra, context);
        });
        executor.shutdown();
    }


    /**
     * Collects INTERNET, ACCESS_NETWORK_STATE and, on API 33 and above, POST_NOTIFICATIONS when
     * not granted and asks for them in one request; returns true only when none is missing.
     */
    private boolean checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.INTERNET);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument it receives.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("تایید", okListener)
                .setNegativeButton("لغو", okListener)
                .create()
                .show();
    }

    /**
     * Ignores a token equal to the stored one; otherwise sets it on the API client and passes it
     * to the splash fragment. This method does not write JwtTokenKey itself.
     */
    public void setJwtToken(String token) {
        SharedPreferences preferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        String saved = preferences.getString(MainActivity.JwtTokenKey, "");
        if(token.equals(saved))
            return;

        FincaApiService.setToken(token);
        splashFragment.sendUserData(token);
    }


    /**
     * Returns 0 when the package lookup fails, after recording the error.
     */
    protected int getVersionCode() {
        int v = 0;
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            getCrashlytics().recordException(e);
        }
        return v;
    }

    /**
     * Compares the cached device ID with a freshly derived one. When a cached ID exists and does
     * not start with the fresh value, it clears the JWT, the init flag, the cached ID and the
     * install, campaign and referrer sync keys, and empties the API client token. Example: cached
     * abc123 and fresh abc123 keep everything; fresh xyz wipes it. An empty cache skips the check.
     */
    private void clearVersion14Bug(){
        SharedPreferences preferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        String uuidSaved = preferences.getString("device-unique-identifier-key", "");
        if(!uuidSaved.isEmpty() && !uuidSaved.startsWith(getUniqueIdWithoutCache())){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(JwtTokenKey, "");
            editor.remove(InitDataSentKey);
            editor.remove("device-unique-identifier-key");
            editor.remove("application-install-data-key");
            editor.remove("campaign-data-synced-key");
            editor.remove("campaign-data-key");
            editor.remove(GoogleReferralDataSyncedKey);
            editor.remove(GoogleReferralDataKey);
            editor.remove(ReferrerReceiver.BroadCastReceiverSyncedKey);

            editor.apply();
            FincaApiService.setToken("");
        }
    }

    /**
     * Clears the same preference keys as clearVersion14Bug, so the next getUniqueId derives the ID
     * anew and the referrer and campaign data are sent again.
     */
    public void logout() {
        SharedPreferences preferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(JwtTokenKey, "");
        editor.remove(InitDataSentKey);
        editor.remove("device-unique-identifier-key");
        editor.remove("application-install-data-key");
        editor.remove("campaign-data-synced-key");
        editor.remove("campaign-data-key");
        editor.remove(GoogleReferralDataSyncedKey);
        editor.remove(GoogleReferralDataKey);
        editor.remove(ReferrerReceiver.BroadCastReceiverSyncedKey);
        editor.apply();
        FincaApiService.setToken("");


        // Deletes every stored deep-link click and notification row one at a time on a background
        // thread; the preferences above are already cleared before this work starts.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if(Looper.myLooper() == null)
                Looper.prepare();


            AppDatabase database = AppDatabase.getDatabase(this);
            DeepLinkClickRepository deepLinkClickRepository = database.deepLinkClicks();
            List<DeepLinkClickModel> deepLinkClickModels = deepLinkClickRepository.list();

            for(int i=0; i<deepLinkClickModels.size(); i++) {
                deepLinkClickRepository.remove(deepLinkClickModels.get(i));
            }

            List<NotificationModel> notificationModels = database.notifications().listAll();

            for(int i=0; i<notificationModels.size(); i++) {
                database.notifications().remove(notificationModels.get(i));
            }

        });
        executor.shutdown();

    }

    /**
     * Returns the stored JWT or an empty string when none was saved.
     */
    public String getJwtToken() {
        SharedPreferences preferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        String token = preferences.getString(MainActivity.JwtTokenKey, null);
        return token != null ? token :  "";
    }

    /**
     * Raw referrer JSON, or empty before the OK branch of the referrer listener has saved any.
     */
    public String getGoogleCampaignData(){
        SharedPreferences sharedPreferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        return sharedPreferences.getString(MainActivity.GoogleReferralDataKey, "");
    }

    /**
     * Same value that getCampaignData returns, read through this activity instead of the
     * application context.
     */
    public String getMetrixCampaignData(){
        SharedPreferences sharedPreferences = getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        return sharedPreferences.getString("campaign-data-key", "");
    }



    /**
     * On a new thread, because the icon download must not run on the main thread, builds a
     * shortcut whose intent reopens this activity with the target URL under shortcutWebviewUrl.
     * Below API 26 nothing happens. If the icon does not decode no shortcut is made, but the
     * analytics event is still logged.
     */
    public void createShortcut(String shortcutLabel, String longLabel, String id, String iconUrl, String webviewUrl){
        Thread thread = new Thread(() ->  {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(iconUrl));
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                    Intent intent = new Intent(Intent.ACTION_VIEW, null, this, MainActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString(shortcutWebviewUrl, webviewUrl);
                    extras.putString("shortcutName", shortcutLabel);
                    extras.putString("labelName", longLabel);
                    extras.putString("shortcutId", id);
                    extras.putString("iconUrl", iconUrl);
                    intent.putExtras(extras);

                    // The pin request asks the launcher to show a confirmation; without pin
                    // support the shortcut becomes the only dynamic shortcut, replacing any set
                    // before.
                    if (shortcutManager != null && bitmap != null) {
                        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, id)
                                .setShortLabel(shortcutLabel)
                                .setLongLabel(longLabel)
                                .setIcon(Icon.createWithBitmap(bitmap))
                                .setIntent(intent)
                                .build();

                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            shortcutManager.requestPinShortcut(shortcut, null);
                        } else {
                            shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
                        }
                    }

                    mFirebaseAnalytics.logEvent("shortcut_created", extras);
                }
            }catch (Exception e) {
                mCrashlytics.recordException(e);
            }
        });

        thread.start();
    }

    /**
     * Masks the night bits of the UI mode; returns false when they are not set to yes or when
     * reading the configuration throws.
     */
    public boolean isDarkMode() {
        try{
            Configuration config = getResources().getConfiguration();
            if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                return true;
            }
        } catch (Exception e){
            mCrashlytics.recordException(e);
        }
        return false;
    }

    private SharedPreferences getDefaultSP(){
        return getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor(){
        return getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE).edit();
    }

    /**
     * Returns the first locale of the resource configuration in Java's language_COUNTRY form, such
     * as en_US, or an empty string when there is none.
     */
    public String getLocale() {
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        if(locale == null)
            return "";

        return locale.toString();
    }

    /**
     * Remember the last download blocked by missing storage permission, so
     * onRequestPermissionsResult can replay it. They are static, so they survive activity
     * re-creation within the process.
     */
    private static String lastExcelBaseUrl = "";
    private static String lastExcelFileUrl = "";
    private static String lastExcelFileName = "";
    /**
     * Message shown when notification permission is refused; empty until initNotificationChannel
     * sets it.
     */
    private static String notificationNotAllowMessage = "";


    /**
     * On API 29 and below without write-storage permission, saves the request and shows a confirm
     * dialog whose OK button asks for the permission. Otherwise it downloads the file, shows the
     * loading state only when FileDownloader reports that the file is not cached, and opens the
     * result in the spreadsheet app.
     */
    public void openExcelFile(String baseUrl, String fileUrl, String fileName) {
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lastExcelBaseUrl = baseUrl;
            lastExcelFileUrl = fileUrl;
            lastExcelFileName = fileName;

            View.OnClickListener okListener = view -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestWritePermission);

            View.OnClickListener cancelListener = view -> Toast.makeText(this, "فینکا برای ذخیره کردن فایل اکسل به دسترسی کارت حافظه نیاز دارد.", Toast.LENGTH_SHORT).show();

            CustomConfirmDialog dialog = new CustomConfirmDialog("فینکا برای ذخیره کردن فایل اکسل به دسترسی کارت حافظه نیاز دارد.", okListener, cancelListener);
            dialog.show(getSupportFragmentManager(), "نیاز به دسترسی");
            return;
        }

        FileDownloader.download(this, baseUrl, fileUrl, fileName, true, new FileDownloader.OnDownloadComplete() {
            @Override
            public void onSuccess(Uri uri, File file) {
                // The file is opened before the loading state is hidden; a failure to open shows
                // the not-installed message.
                openInMicrosoftExcel(fileName, uri, file);
                webViewFragment.hideExcelLoading();
            }

            @Override
            public void onError(Exception error) {
                if(error != null)
                    mCrashlytics.recordException(error);
                webViewFragment.showExcelFailedToDownloadFile();
            }

            @Override
            public void isCached(boolean value) {
                if(!value)
                    webViewFragment.showExcelLoading();
            }
        });
    }

    /**
     * Returns the named cache file as Base64, or an empty string when it is absent; a read error
     * yields null from convertFileToBase64.
     */
    public String getExcelFile(String fileName){
        File file = new File(getCacheDir(), fileName);
        if(file.exists()){
            return convertFileToBase64(file.getPath());
        }
        return "";
    }

    /**
     * Decodes Base64 with default flags and writes the bytes to the named file in the cache
     * directory, replacing any existing file; decode or write errors are only recorded.
     */
    public void downloadBase64File(String base64, String fileName){
        try (FileOutputStream outputStream = new FileOutputStream(new File(getCacheDir(), fileName))) {
            outputStream.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception e) {
            mCrashlytics.recordException(e);
        }
    }

    /**
     * Removes one named file from the cache directory; a missing file is a no-op.
     */
    public void deleteFileFromCache(String fileName){
        File file = new File(getCacheDir(), fileName);
        if(file.exists()){
            try {
                file.delete();
            } catch (Exception e){
                mCrashlytics.recordException(e);
            }
        }
    }

    /**
     * Empties the cache directory while keeping the directory itself; subdirectories are removed
     * through deleteDirectory, and any error stops the loop and is recorded.
     */
    public void deleteAllFilesFromCache(){
        File cacheDir = getCacheDir();
        if(cacheDir != null){
            try{
                if(cacheDir.isDirectory()) {
                    File[] files = cacheDir.listFiles();
                    for (File file : files) {
                        if (file != null && file.isFile()) {
                            file.delete();
                        } else if (file != null && file.isDirectory()) {
                            deleteDirectory(file);
                        }
                    }
                }
            }catch (Exception e){
                mCrashlytics.recordException(e);
            }

        }

    }

    /**
     * Deletes a folder's files and subfolders before the folder itself, because File.delete does
     * not remove a directory that still has entries.
     */
    private void deleteDirectory(File folder){
        try{
            if (folder != null && folder.isDirectory()) {
                File[] files = folder.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if(file.isDirectory()) {
                        deleteDirectory(file);
                    }
                }
            }
            if(folder != null)
                folder.delete();
        }catch (Exception e){
            mCrashlytics.recordException(e);
        }



    }

    /**
     * Downloads the image, passing false where openExcelFile passes true, then shares it; errors
     * are only recorded and the user sees no message.
     */
    public void shareImageWithUrl(String baseUrl, String fileUrl, String fileName, String caption, String title){
        FileDownloader.download(this, baseUrl, fileUrl, fileName, false, new FileDownloader.OnDownloadComplete() {
            @Override
            public void onSuccess(Uri uri, File file) {
                shareImageWithUri(uri, caption, title);
            }

            @Override
            public void onError(Exception error) {
                if(error != null)
                    mCrashlytics.recordException(error);
            }

            @Override
            public void isCached(boolean value) {
            }
        });
    }



    /**
     * Sends the image as a stream with the caption as text through a chooser titled by title; the
     * read grant lets the receiving app open the content URI.
     */
    private void shareImageWithUri(Uri uri, String caption, String title){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Reads the file into a buffer sized from its length and encodes it with default flags, which
     * break lines every 76 characters; on IOException it records the error and returns null.
     */
    private String convertFileToBase64(String filePath) {
        String base64File = null;
        try {
            File file = new File(filePath);
            byte[] fileBytes = new byte[(int) file.length()];
            FileInputStream inputStream = new FileInputStream(file);
            inputStream.read(fileBytes);
            inputStream.close();
            base64File = Base64.encodeToString(fileBytes, Base64.DEFAULT);
        } catch (IOException e) {
            mCrashlytics.recordException(e);
        }
        return base64File;
    }
}
