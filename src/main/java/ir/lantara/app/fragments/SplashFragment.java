/*
 * Runs the splash screen and, behind it, a set of timer-driven jobs that report install, device,
 * campaign, user, token, notification, deep-link and referrer data to the backend through
 * FincaApiService. Registration comes first: the install record is created once, and on success
 * initDataSent turns true and is saved. Most other senders poll that flag every 10 s before
 * sending. Each job has its own Handler and reschedules itself when the fragment is detached, the
 * device key is missing, an HTTP error comes back or the network call fails, waiting 10 s or 60 s
 * depending on the branch. Meanwhile the view types out a title, fades in, and after 3 s swaps to
 * the introduction or web view fragment.
 */
package ir.lantara.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import ir.lantara.app.AppDatabase;
import ir.lantara.app.MainActivity;
import ir.lantara.app.R;
import ir.lantara.app.helpers.models.CampaignDataModel;
import ir.lantara.app.jsInterfaces.JavaScriptInterface;
import ir.lantara.app.jsInterfaces.MetrixInterface;
import ir.lantara.app.network.FincaApiService;
import ir.lantara.app.network.models.CreateApplicationInstallRequestModel;
import ir.lantara.app.network.models.CreateApplicationInstallResponseModel;
import ir.lantara.app.network.models.SyncDeepLinkClickRequestModel;
import ir.lantara.app.network.models.SyncNotificationRequestModel;
import ir.lantara.app.network.models.SyncNotificationResponseModel;
import ir.lantara.app.network.models.UpdateApplicationInstallIntroductionDataRequestModel;
import ir.lantara.app.network.models.UpdateApplicationInstallTokenRequestModel;
import ir.lantara.app.network.models.UpdateApplicationInstallUserRequestModel;
import ir.lantara.app.network.models.UpdateBroadcastReferrerDataRequestModel;
import ir.lantara.app.persistence.DeepLinkClickModel;
import ir.lantara.app.persistence.DeepLinkClickRepository;
import ir.lantara.app.persistence.NotificationModel;
import ir.lantara.app.persistence.NotificationRepository;
import ir.lantara.app.services.ReferrerReceiver;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Public methods are the entry points that send at once or queue themselves. Private ones are
 * started from onCreate or chained from those entry points.
 */
public class SplashFragment extends BaseFragment {
    /**
     * 10,000 ms, ten seconds. Used as the first delay of every job and for most retries.
     */
    private final int retryDelay = 10000;
    /**
     * 60 × 1000 = 60,000 ms, one minute. Used after a 401 on most calls, and after any other HTTP
     * error for notification sync.
     */
    private final int longRetryDelay = 60 * 1000;

    /**
     * Compared with response.code() to choose between the two retry delays.
     */
    private final int notAuthorizedStatusCode = 401;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the fragment, so retries posted from worker threads or callbacks still run there. Giving
     * each job its own Handler means removeCallbacksAndMessages on the deep-link handler cannot
     * cancel another job's pending retry.
     */
    private final Handler installHandler = new Handler();
    private final Handler syncNotificationsHandler = new Handler();
    private final Handler updateApplicationInstallHandler = new Handler();
    private final Handler campaignHandler = new Handler();
    private final Handler updateUserHandler = new Handler();
    private final Handler firebaseTokenHandler = new Handler();
    private final Handler introductionDataHandler = new Handler();
    private final Handler syncDeepLinkClicksHandler = new Handler();
    private final Handler syncBroadcastHandler = new Handler();

    /**
     * Assigned in onCreateView and faded in by initSplash, so initSplash must run after the
     * assignment.
     */
    private LinearLayout splashContainer;
    public MetrixInterface metrixInterface;

    /**
     * Mirrors the InitDataSentKey preference. It is loaded in onCreate and set true once the
     * install record is accepted. Campaign, user, token, introduction, deep-link, notification and
     * referrer sends wait on it.
     */
    public boolean initDataSent = false;
    public JavaScriptInterface jsInterface;
    /**
     * True only when a non-empty JWT was found at creation. In that case
     * startFragmentChangeWithDelay does nothing.
     */
    private boolean hasToken = false;
    /**
     * Set when changeFragment ran while the fragment was detached or its state was already saved.
     * onResume then replays the change once.
     */
    private boolean shouldChangeFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSp();

        // Reads the stored JWT through the base class before any network job is scheduled, so the
        // first requests can use it.
        String jwtToken = getJwtToken();

        // A null or empty token is treated as absent. FincaApiService is left untouched and
        // hasToken stays false.
        if (jwtToken != null && !jwtToken.isEmpty()) {
            FincaApiService.setToken(jwtToken);
            hasToken = true;
        }

        // Defaults to false, so a fresh install takes the registration path.
        initDataSent = sp.getBoolean(MainActivity.InitDataSentKey, false);

        // A device not yet registered creates the install record after 10 s. A registered one
        // instead compares its saved snapshot with current device data after 10 s.
        if (!initDataSent) {
            installHandler.postDelayed(this::sendInstallDataToServer, retryDelay);
        } else {
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, retryDelay);
        }

        // Notification and referrer sync are started on both paths. Each job checks initDataSent
        // on its own later.
        addSyncMethods();

    }

    /**
     * Until the fragment is attached, this re-checks every 10 s through a throwaway Handler. Once
     * attached, both sync jobs start another 10 s later.
     */
    private void addSyncMethods() {
        if (!isAdded()) {
            new Handler().postDelayed(this::addSyncMethods, retryDelay);
            return;
        }

        // requireContext() is evaluated when the runnable fires, not when it is posted. The
        // Context obtained then is passed down through every retry of syncNotifications.
        syncNotificationsHandler.postDelayed(() -> syncNotifications(requireContext()), retryDelay);
        syncBroadcastHandler.postDelayed(this::syncBroadcastData, retryDelay);
    }

    /**
     * One pass does three things on a one-thread executor: it purges rows already synced, collects
     * the rows that should sync, and posts them in a single request. It returns without
     * rescheduling when nothing is pending, so a later call, such as the one from logNotification,
     * is what restarts it.
     */
    private void syncNotifications(Context context) {
        if (!isAdded()) {
            syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Gives the worker thread a Looper if it has none. Looper.prepare() throws when the
            // thread already has one, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            NotificationRepository notificationRepository =
                    AppDatabase.getDatabase(context).notifications();

            List<NotificationModel> notifications = notificationRepository.listAll();

            // Keeps only rows that report isSynced. These are deleted next, so the table holds
            // only unsent rows before the second query.
            notifications.removeIf(n -> !n.isSynced());

            for (int i = 0; i < notifications.size(); i++) {
                notificationRepository.remove(notifications.get(i));
            }

            // Re-reads the table after the deletions rather than reusing the filtered list.
            notifications = notificationRepository.listAll();

            // Rows whose shouldSync is false are not sent and stay in the table unchanged.
            notifications.removeIf(n -> !n.shouldSync());

            // An empty list ends the job here, with no retry posted.
            if (notifications.isEmpty()) {
                return;
            }

            // The registration gate comes after the local cleanup, so the purge happens even
            // before registration succeeds.
            if (!initDataSent) {
                syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
                return;
            }

            SyncNotificationRequestModel syncRequest = new SyncNotificationRequestModel();
            syncRequest.Notifications = notifications;
            // getUniqueId may return null. In that case the whole pass, cleanup included, runs
            // again after 10 s.
            syncRequest.DeviceUniqueKey = getUniqueId();

            if (syncRequest.DeviceUniqueKey == null) {
                syncNotificationsHandler.postDelayed(
                        () -> syncNotifications(context),
                        retryDelay
                );
                return;
            }

            Call<SyncNotificationResponseModel> call =
                    FincaApiService.getInstance().syncNotifications(syncRequest);

            // The lambda and anonymous class can only capture effectively final variables, and
            // notifications was reassigned above, hence this copy.
            List<NotificationModel> finalNotifications = notifications;

            // Retrofit on Android delivers callbacks on the main thread by default, which is why
            // the database work below is moved onto another thread.
            call.enqueue(new Callback<SyncNotificationResponseModel>() {
                @Override
                public void onResponse(@NonNull Call<SyncNotificationResponseModel> call, @NonNull Response<SyncNotificationResponseModel> response) {
                    if (!response.isSuccessful()) {
                        // Here a 401 retries after 10 s, and every other status waits 60 s.
                        if (response.code() == notAuthorizedStatusCode) {
                            syncNotificationsHandler.postDelayed(
                                    () -> syncNotifications(context),
                                    retryDelay
                            );
                        } else {
                            syncNotificationsHandler.postDelayed(() -> syncNotifications(context), longRetryDelay);
                        }
                        return;
                    }

                    // Each sent row is stamped with the current epoch milliseconds in memory
                    // before being written back.
                    for (int i = 0; i < finalNotifications.size(); i++) {
                        finalNotifications.get(i).SyncedAt = System.currentTimeMillis();
                    }

                    // Rows that now report isSynced are deleted, and the rest are updated with
                    // their new stamp, on a separate thread away from the callback.
                    new Thread(() -> {
                        for (int i = 0; i < finalNotifications.size(); i++) {
                            if (finalNotifications.get(i).isSynced()) {
                                notificationRepository.remove(finalNotifications.get(i));
                            } else {
                                notificationRepository.update(finalNotifications.get(i));
                            }
                        }
                    }).start();

                    // Runs on its own executor, unordered with the thread above, so it may see the
                    // rows before or after they are written.
                    clearSyncedNotifications();
                }

                @Override
                public void onFailure(@NonNull Call<SyncNotificationResponseModel> call, @NonNull Throwable t) {
                    // Transport failures, such as no connection or a timeout, retry after 10 s.
                    syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
                }
            });
        });
        // shutdown() lets the queued task finish, then the thread ends; the executor accepts no
        // further tasks.
        executor.shutdown();
    }

    /**
     * Deletes every row that reports isSynced, like the first half of syncNotifications, on a
     * fresh worker. requireContext() is called on that worker when it runs.
     */
    private void clearSyncedNotifications() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            NotificationRepository notificationRepository =
                    AppDatabase.getDatabase(requireContext()).notifications();

            List<NotificationModel> notifications = notificationRepository.listAll();

            notifications.removeIf(n -> !n.isSynced());

            for (int i = 0; i < notifications.size(); i++) {
                notificationRepository.remove(notifications.get(i));
            }
        });
        executor.shutdown();
    }

    /**
     * Creates the install record on the server. Its success is the only place in this class that
     * flips initDataSent to true, which releases every job waiting on it.
     */
    private void sendInstallDataToServer() {
        if (!isAdded()) {
            installHandler.postDelayed(this::sendInstallDataToServer, retryDelay);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // Collects device and app details on the worker thread, so package and system lookups
            // stay off the calling thread.
            CreateApplicationInstallRequestModel request = getInstallData();

            // No device key yet: nothing is sent, and the whole attempt repeats after 10 s.
            if (request.DeviceUniqueKey == null) {
                installHandler.postDelayed(this::sendInstallDataToServer, retryDelay);
                return;
            }

            Call<CreateApplicationInstallResponseModel> call = FincaApiService.getInstance()
                    .createApplicationInstall(request);

            call.enqueue(new Callback<CreateApplicationInstallResponseModel>() {
                @Override
                public void onResponse(
                        @NonNull Call<CreateApplicationInstallResponseModel> call,
                        @NonNull Response<CreateApplicationInstallResponseModel> response
                ) {
                    if (!response.isSuccessful()) {
                        // A 401 waits 60 s, and any other error status waits 10 s.
                        if (response.code() == notAuthorizedStatusCode) {
                            installHandler.postDelayed(() -> sendInstallDataToServer(), longRetryDelay);
                        } else {
                            installHandler.postDelayed(() -> sendInstallDataToServer(), retryDelay);
                        }
                        return;
                    }

                    CreateApplicationInstallResponseModel resp = response.body();

                    // A success status with an empty body returns without a retry. initDataSent
                    // then stays false and the waiting jobs keep polling.
                    if (resp == null) {
                        return;
                    }

                    SharedPreferences.Editor spEditor = getSpEditor();

                    // Persisting the flag makes the next onCreate take the update path instead of
                    // registering again.
                    spEditor.putBoolean(MainActivity.InitDataSentKey, true);
                    // Saves the key returned by the server, not the one that was sent.
                    spEditor.putString("device-unique-identifier-key", resp.deviceUniqueKey);
                    // The sent request, saved as JSON, becomes the baseline that
                    // updateApplicationInstallData compares against on later launches.
                    spEditor.putString("application-install-data-key", new Gson().toJson(request));

                    spEditor.apply();
                    // The in-memory flag is set after apply(), and waiting jobs see it on their
                    // next 10 s check.
                    initDataSent = true;
                }

                @Override
                public void onFailure(
                        @NonNull Call<CreateApplicationInstallResponseModel> call,
                        @NonNull Throwable t
                ) {
                    installHandler.postDelayed(() -> sendInstallDataToServer(), retryDelay);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Builds a fresh snapshot of SDK level, app and system component versions, device name, VPN
     * state and dark mode. DeviceUniqueKey may be null, so every caller checks it before sending.
     */
    private CreateApplicationInstallRequestModel getInstallData() {
        CreateApplicationInstallRequestModel request =
                new CreateApplicationInstallRequestModel();

        request.AndroidVersion = Build.VERSION.SDK_INT;
        request.ApkVersionCode = getVersionCode();
        request.ApkVersionName = getVersionName();
        request.DeviceName = getDeviceName();
        request.WebviewVersionName = getSystemWebViewVersionName();
        request.WebviewVersionCode = getSystemWebViewVersionCode();
        // Both values for the package named here come from the base-class package lookups.
        request.ChromeVersionCode = getCustomPackageVersionCode("com.android.chrome");
        request.ChromeVersionName = getCustomPackageVersionName("com.android.chrome");
        request.IsUsingVpn = isUsingVpn();
        request.DeviceUniqueKey = getUniqueId();
        // A fixed string, not read from the device.
        request.InstallSource = "myket";
        request.IsDarkMode = isDarkMode();

        return request;
    }

    /**
     * Compares the saved install snapshot with the device's current state and sends an update only
     * when something tracked has changed.
     */
    private void updateApplicationInstallData() {
        if (!isAdded()) {
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, retryDelay);
            return;
        }

        SharedPreferences sp = getSp();

        String oldInstallDataStr = sp.getString("application-install-data-key", null);

        // No snapshot means no comparison and no retry. A snapshot is written only after a
        // successful install or update call.
        if (oldInstallDataStr == null || oldInstallDataStr.isEmpty()) {
            return;
        }

        CreateApplicationInstallRequestModel oldInstallData;

        try {
            // Gson's fromJson can yield null, for example for an empty document, and throws on
            // malformed JSON. Both cases end the check. A thrown exception is recorded through
            // getCrashlytics() first.
            oldInstallData = new Gson().fromJson(oldInstallDataStr, CreateApplicationInstallRequestModel.class);

            if (oldInstallData == null) {
                return;
            }

        } catch (Exception e) {
            getCrashlytics().recordException(e);
            return;
        }

        CreateApplicationInstallRequestModel request = getInstallData();

        if (request.DeviceUniqueKey == null) {
            // Without a device key, the whole check runs again after 10 s.
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, retryDelay);
            return;
        }

        // Version strings count as changed only when both old and new values are non-null, so a
        // value appearing or vanishing never triggers an update on its own.
        boolean shouldUpdate =
                ((request.ApkVersionName != null && oldInstallData.ApkVersionName != null &&
                        !request.ApkVersionName.equals(oldInstallData.ApkVersionName)) ||
                        request.ApkVersionCode != oldInstallData.ApkVersionCode ||
                        (request.ChromeVersionName != null && oldInstallData.ChromeVersionName != null &&
                        !request.ChromeVersionName.equals(oldInstallData.ChromeVersionName)) ||
                        request.ChromeVersionCode != oldInstallData.ChromeVersionCode ||
                        request.WebviewVersionCode != oldInstallData.WebviewVersionCode ||
                        (request.WebviewVersionName != null && oldInstallData.WebviewVersionName != null &&
                        !request.WebviewVersionName.equals(oldInstallData.WebviewVersionName)) ||
                        request.AndroidVersion != oldInstallData.AndroidVersion ||
                        (request.DeviceName != null && oldInstallData.DeviceName != null &&
                        !request.DeviceName.equals(oldInstallData.DeviceName)));

        // Example: a saved ApkVersionCode of 12 against a current 13 sets shouldUpdate true. If
        // every int field matches and each name is equal or null on one side, nothing is sent.
        if (!shouldUpdate) {
            return;
        }

        // This posts a single delayed call after 10 s rather than polling. syncApplicationData
        // itself does not check initDataSent.
        if (!initDataSent) {
            updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(request), retryDelay);
            return;
        }

        syncApplicationData(request);
    }

    /**
     * Sends the changed snapshot and retries with the same request object: 60 s after a 401, 10 s
     * after any other error or a transport failure.
     */
    private void syncApplicationData(CreateApplicationInstallRequestModel request) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            Call<Void> call =
                    FincaApiService.getInstance().updateApplicationInstall(request);

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (!response.isSuccessful()) {
                        if (response.code() == notAuthorizedStatusCode) {
                            updateApplicationInstallHandler.postDelayed(
                                    () -> syncApplicationData(request),
                                    longRetryDelay
                            );
                        } else {
                            updateApplicationInstallHandler.postDelayed(
                                    () -> syncApplicationData(request),
                                    retryDelay
                            );
                        }
                        return;
                    }

                    SharedPreferences.Editor spEditor = getSpEditor();

                    // On success the stored snapshot is replaced, so later comparisons use these
                    // values and the same change is not sent again.
                    spEditor.putString(
                            "application-install-data-key",
                            new Gson().toJson(request)
                    );

                    spEditor.apply();
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    updateApplicationInstallHandler.postDelayed(
                            () -> syncApplicationData(request),
                            retryDelay
                    );
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Records a click on a stored notification. The lookup and update run on the caller's thread,
     * then a sync pass is started with the given context.
     */
    public void logNotification(Bundle b, Context context) {
        NotificationRepository notificationRepository =
                AppDatabase.getDatabase(requireContext()).notifications();

        // Each id is read as a string from the bundle. A missing or unparsable id becomes 0.
        int notificationId = getNumericFromBundle(b, "notificationId");
        int notificationSummaryId = getNumericFromBundle(b, "notificationSummaryId");
        int headerId = getNumericFromBundle(b, "headerId");

        NotificationModel notification =
                notificationRepository.get(notificationId, notificationSummaryId, headerId);

        // A notification with no matching row is ignored, and no sync pass starts.
        if (notification == null) {
            return;
        }

        notification.ClickedAt = System.currentTimeMillis();

        notificationRepository.update(notification);
        syncNotifications(context);
    }

    /**
     * Example: "42" gives 42. null or "" gives 0 at once.
     */
    private int getNumericFromBundle(Bundle bundle, String key) {
        String value = bundle.getString(key, null);

        if (value == null || value.isEmpty()) {
            return 0;
        }

        int res = 0;

        try {
            // "4x" or "3000000000", which is above the int maximum of 2147483647, throws
            // NumberFormatException. The exception is recorded and 0 is returned.
            res = Integer.parseInt(value);
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }

        return res;
    }

    /**
     * Fades the container to full opacity over 400 ms, then tries the fragment change 3000 ms
     * later on the current thread's Looper.
     */
    private void initSplash() {
        splashContainer
                .animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        new Handler().postDelayed(this::changeFragment, 3000);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without attaching; the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        splashContainer = view.findViewById(R.id.splash_container);

        TextView sloganText = view.findViewById(R.id.splash_slogan_text);
        String splashTitle =
                getResources().getString(R.string.splash_title);
        GifImageView gifImageView = view.findViewById(R.id.splash_loader);

        // The GIF is set 500 ms later. Any exception is swallowed, including requireActivity()
        // throwing once the fragment is detached, which leaves the view without the animation.
        new Handler().postDelayed(() -> {
            try {
                gifImageView.setImageDrawable(
                        new GifDrawable(requireActivity().getResources(), R.raw.logo_animation));
            } catch (Exception ignored) {

            }
        }, 500);

        Handler handler = new Handler();

        // Types the title one character at a time with a blinking cursor
        Runnable setText = new Runnable() {
            // i is the count of characters shown; flag says whether the cursor is drawn on the
            // next tick.
            int i = 0;
            boolean flag = true;

            @Override
            public void run() {
                // The cursor toggles on every tick while the title grows by one character each
                // 60 ms.
                String str = flag ? "|" : "";
                sloganText.setText(splashTitle.subSequence(0, i) + str);
                flag = !flag;

                // Trace for the title "ab": first tick shows "|", second shows "a", third shows
                // "ab|" and posts nothing more. The final cursor state therefore depends on
                // whether the length is even or odd.
                if (i < splashTitle.length()) {
                    i++;
                    handler.postDelayed(this, 60);
                }
            }
        };

        // The first frame is drawn synchronously, before the view is returned.
        setText.run();

        // Called after splashContainer is assigned above, which the animation needs.
        initSplash();

        return view;
    }

    /**
     * The first check happens after 10 s even when registration is already done. After that it
     * polls every 10 s until initDataSent is true.
     */
    public void sendCampaignData(CampaignDataModel campaignData) {
        campaignHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initDataSent) {
                    sendCampaignDataToServer(campaignData);
                } else {
                    campaignHandler.postDelayed(this, retryDelay);
                }
            }
        }, retryDelay);
    }

    /**
     * Sends campaign data once the fragment is attached and a device key exists. Errors and
     * failures retry with the same object.
     */
    private void sendCampaignDataToServer(CampaignDataModel campaignData) {
        if (!isAdded()) {
            campaignHandler.postDelayed(() -> sendCampaignDataToServer(campaignData), retryDelay);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // The key is written into the caller's object, so every retry reuses and overwrites
            // it.
            campaignData.deviceUniqueKey = getUniqueId();

            if (campaignData.deviceUniqueKey == null) {
                campaignHandler.postDelayed(
                        () -> sendCampaignDataToServer(campaignData),
                        retryDelay
                );
                return;
            }

            Call<Void> call = FincaApiService
                    .getInstance()
                    .updateCampaignData(campaignData);

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (!response.isSuccessful()) {
                        if (response.code() == notAuthorizedStatusCode) {
                            // A 401 waits 60 s, and other error statuses wait 10 s.
                            campaignHandler.postDelayed(() -> sendCampaignDataToServer(campaignData),
                                    longRetryDelay);
                        } else {
                            campaignHandler.postDelayed(() -> sendCampaignDataToServer(campaignData),
                                    retryDelay);
                        }
                        return;
                    }

                    SharedPreferences.Editor spEditor = getSpEditor();

                    // This flag is set only after a success status.
                    spEditor.putBoolean("campaign-data-synced-key", true);
                    spEditor.apply();
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    campaignHandler.postDelayed(
                            () -> sendCampaignDataToServer(campaignData),
                            retryDelay
                    );
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Polls every 10 s until registration is done. The request carries only the device key. The
     * jwtToken argument is written to JwtTokenKey only after a success status, so a failed call
     * leaves the previously stored token in place.
     */
    public void sendUserData(String jwtToken) {
        if (initDataSent) {
            if (!isAdded()) {
                updateUserHandler.postDelayed(() -> sendUserData(jwtToken), retryDelay);
                return;
            }

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                UpdateApplicationInstallUserRequestModel request =
                        new UpdateApplicationInstallUserRequestModel();

                request.deviceUniqueKey = getUniqueId();

                if (request.deviceUniqueKey == null) {
                    updateUserHandler.postDelayed(
                            () -> sendUserData(jwtToken),
                            retryDelay
                    );
                    return;
                }

                Call<Void> call = FincaApiService
                        .getInstance()
                        .updateApplicationInstallUser(request);

                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        if (!response.isSuccessful()) {
                            if (response.code() == notAuthorizedStatusCode) {
                                // A 401 waits 60 s, and other error statuses wait 10 s. Each retry
                                // re-enters sendUserData, so the initDataSent and attachment
                                // checks run again.
                                updateUserHandler.postDelayed(() -> sendUserData(jwtToken), longRetryDelay);
                            } else {
                                updateUserHandler.postDelayed(() -> sendUserData(jwtToken), retryDelay);
                            }
                            return;
                        }

                        SharedPreferences.Editor spEditor = getSpEditor();

                        spEditor.putString(MainActivity.JwtTokenKey, jwtToken);
                        spEditor.apply();
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        updateUserHandler.postDelayed(
                                () -> sendUserData(jwtToken),
                                retryDelay
                        );
                    }
                });
            });
            executor.shutdown();
        } else {
            updateUserHandler.postDelayed(() -> sendUserData(jwtToken), retryDelay);
        }
    }

    /**
     * Unlike the other senders, this one builds and enqueues the request on the caller's thread
     * with no executor. It still polls every 10 s for registration and attachment.
     */
    public void sendFirebaseToken(String token) {
        if (initDataSent) {
            if (!isAdded()) {
                firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(token), retryDelay);
                return;
            }

            UpdateApplicationInstallTokenRequestModel request =
                    new UpdateApplicationInstallTokenRequestModel();

            request.deviceUniqueKey = getUniqueId();

            if (request.deviceUniqueKey == null) {
                firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(token), retryDelay);
                return;
            }

            // The token goes into the request only after the device key check passes.
            request.token = token;

            Call<Void> call = FincaApiService
                    .getInstance()
                    .updateApplicationInstallToken(request);

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (!response.isSuccessful()) {
                        if (response.code() == notAuthorizedStatusCode) {
                            firebaseTokenHandler.postDelayed(
                                    () -> sendFirebaseToken(token),
                                    longRetryDelay
                            );
                        } else {
                            firebaseTokenHandler.postDelayed(
                                    () -> sendFirebaseToken(token),
                                    retryDelay
                            );
                        }

                        return;
                    }

                    SharedPreferences.Editor spEditor = getSpEditor();

                    // Set only after a success status. Failures retry with the same token.
                    spEditor.putBoolean(MainActivity.FirebaseTokenSentToServerKey, true);
                    spEditor.apply();
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    firebaseTokenHandler.postDelayed(
                            () -> sendFirebaseToken(token),
                            retryDelay
                    );
                }
            });

        } else {
            firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(token), retryDelay);
        }
    }

    /**
     * The registration check comes before the attachment check, and each one retries the whole
     * call after 10 s.
     */
    public void sendIntroductionPassedData(long timeSpent) {
        if (!initDataSent) {
            introductionDataHandler.postDelayed(
                    () -> sendIntroductionPassedData(timeSpent), retryDelay
            );
            return;
        }

        if (!isAdded()) {
            introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(timeSpent),
                    retryDelay);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            UpdateApplicationInstallIntroductionDataRequestModel request =
                    new UpdateApplicationInstallIntroductionDataRequestModel();

            request.deviceUniqueKey = getUniqueId();

            if (request.deviceUniqueKey == null) {
                introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(timeSpent),
                        retryDelay);
                return;
            }

            // The duration is sent as passed in, without conversion.
            request.duration = timeSpent;

            Call<Void> call = FincaApiService
                    .getInstance()
                    .updateApplicationInstallIntroductionData(request);

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    // Only failures reschedule. A successful send stores nothing.
                    if (!response.isSuccessful()) {
                        if (response.code() == notAuthorizedStatusCode) {
                            introductionDataHandler.postDelayed(() ->
                                    sendIntroductionPassedData(timeSpent), longRetryDelay);
                        } else {
                            introductionDataHandler.postDelayed(() ->
                                    sendIntroductionPassedData(timeSpent), retryDelay);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    introductionDataHandler.postDelayed(
                            () -> sendIntroductionPassedData(timeSpent),
                            retryDelay
                    );
                }
            });
        });
        executor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared after the call. changeFragment succeeds here because the fragment is
        // resumed.
        if (shouldChangeFragment) {
            changeFragment();
            shouldChangeFragment = false;
        }
    }

    private void changeFragment() {
        // When the fragment is detached or its state is already saved, the change is deferred to
        // the next onResume instead of committing.
        if (!isAdded() || isStateSaved()) {
            shouldChangeFragment = true;
            return;
        }

        FragmentTransaction fragmentTransaction = requireActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
        );

        Fragment toShow;

        // Defaults to true, so fresh preferences lead to the introduction screen.
        if (getSp().getBoolean("ShouldShowIntroductionFragmentKey", true)) {
            toShow = requireActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag(MainActivity.IntroductionFragmentTagKey);
            // Reuses an existing introduction fragment found by tag, and adds one only when none
            // exists, so repeated calls do not stack instances.
            if (toShow == null) {
                toShow = new IntroductionFragment();
                fragmentTransaction.add(R.id.fragment_container, toShow,
                        MainActivity.IntroductionFragmentTagKey);
            }
        } else {
            // The web view fragment is only looked up here, never added. If it is not found,
            // toShow stays null and no transaction is committed.
            toShow = requireActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag(MainActivity.WebViewFragmentTagKey);
            if (toShow != null) {
                ((WebViewFragment) toShow).adjustWebviewSize();
            }

        }

        if (toShow != null) {
            // The splash stays added but hidden, while the target is shown with the slide
            // animations set above.
            fragmentTransaction.hide(this).show(toShow).commit();
        }
    }

    public void startFragmentChangeWithDelay() {
        // With a stored token nothing is scheduled. Otherwise the change is tried after 3000 ms,
        // independently of the one initSplash schedules.
        if (hasToken) {
            return;
        }

        new Handler().postDelayed(this::changeFragment, 3000);
    }


    public void syncDeepLinkClicks() {
        // Polls every 10 s until registration is done, then starts one upload pass.
        if (!initDataSent) {
            syncDeepLinkClicksHandler.postDelayed(this::syncDeepLinkClicks, retryDelay);
            return;
        }

        sendDeepLinksToServer();
    }

    /**
     * Uploads every stored deep-link click, one request each, on a worker thread. A pass is
     * repeated when the device is offline, the key is missing, a request fails or anything throws.
     */
    private void sendDeepLinksToServer() {
        if (!isAdded()) {
            syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, retryDelay);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            try {
                // Offline: nothing is read from the table, and the pass repeats after 10 s.
                if (!isNetworkAvailable()) {
                    syncDeepLinkClicksHandler.postDelayed(
                            this::sendDeepLinksToServer,
                            retryDelay
                    );
                    return;
                }

                DeepLinkClickRepository deepLinkClickRepository =
                        AppDatabase.getDatabase(requireActivity()).deepLinkClicks();

                List<DeepLinkClickModel> deepLinkClicks =
                        deepLinkClickRepository.list();

                // All requests are enqueued without waiting, and each success deletes only its own
                // row. Example: with three rows where the second gets a 500, rows one and three
                // are removed and row two waits for the next pass.
                for (int i = 0; i < deepLinkClicks.size(); i++) {
                    DeepLinkClickModel deepLinkClickModel =
                            deepLinkClicks.get(i);
                    SyncDeepLinkClickRequestModel request =
                            new SyncDeepLinkClickRequestModel();

                    request.ClientId = deepLinkClickModel.ClientId;
                    request.Link = deepLinkClickModel.Link;
                    request.ClickedAt = deepLinkClickModel.ClickedAt;
                    request.DeviceUniqueKey = getUniqueId();

                    // A null key stops the loop midway. Requests already enqueued for earlier rows
                    // still complete.
                    if (request.DeviceUniqueKey == null) {
                        syncDeepLinkClicksHandler.postDelayed(
                                this::sendDeepLinksToServer,
                                retryDelay
                        );
                        return;
                    }

                    Call<Void> call = FincaApiService
                            .getInstance()
                            .syncDeepLinkClicks(request);

                    call.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(
                                @NonNull Call<Void> call,
                                @NonNull Response<Void> response
                        ) {
                            if (!response.isSuccessful()) {
                                // A failing click replaces the pass that another one queued, so
                                // one pass goes over the table again.
                                syncDeepLinkClicksHandler.removeCallbacksAndMessages(null);
                                if (response.code() == notAuthorizedStatusCode) {
                                    syncDeepLinkClicksHandler.postDelayed(
                                            SplashFragment.this::sendDeepLinksToServer,
                                            longRetryDelay
                                    );
                                } else {
                                    syncDeepLinkClicksHandler.postDelayed(
                                            SplashFragment.this::sendDeepLinksToServer,
                                            retryDelay
                                    );
                                }
                                return;
                            }

                            // Runs on the callback thread and removes only the row this request
                            // was built from.
                            deepLinkClickRepository.remove(deepLinkClickModel);
                        }

                        @Override
                        public void onFailure(
                                @NonNull Call<Void> call,
                                @NonNull Throwable t
                        ) {
                            // Transport failures take the same path as error statuses, with the 10
                            // s delay.
                            syncDeepLinkClicksHandler.removeCallbacksAndMessages(null);
                            syncDeepLinkClicksHandler.postDelayed(
                                    SplashFragment.this::sendDeepLinksToServer,
                                    retryDelay
                            );
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception in the pass is recorded and the whole pass is retried after 10 s.
                // Requests already enqueued still finish.
                getCrashlytics().recordException(e);
                syncDeepLinkClicksHandler.postDelayed(
                        this::sendDeepLinksToServer,
                        retryDelay
                );
            }
        });
        executor.shutdown();
    }

    /**
     * Sends referrer data saved under ReferrerReceiver keys. It returns without retrying when the
     * data is already marked synced or the stored string is empty.
     */
    private void syncBroadcastData() {
        if (!isAdded()) {
            syncBroadcastHandler.postDelayed(
                    this::syncBroadcastData,
                    retryDelay
            );
            return;
        }

        SharedPreferences sp = getSp();

        boolean broadCastReceiverSynced =
                sp.getBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, false);

        String broadCastReceiverDataStr =
                sp.getString(ReferrerReceiver.BroadCastReceiverKey, "");

        // Both conditions must hold: not yet synced and a non-empty stored string. Otherwise the
        // job ends here for good.
        if (!broadCastReceiverSynced && !broadCastReceiverDataStr.isEmpty()) {
            if (!initDataSent) {
                syncBroadcastHandler.postDelayed(
                        this::syncBroadcastData,
                        retryDelay
                );
                return;
            }

            UpdateBroadcastReferrerDataRequestModel request =
                    new UpdateBroadcastReferrerDataRequestModel();

            request.DeviceUniqueKey = getUniqueId();

            if (request.DeviceUniqueKey == null) {
                syncBroadcastHandler.postDelayed(
                        this::syncBroadcastData,
                        retryDelay
                );
                return;
            }

            // The stored string is sent unchanged.
            request.Data = broadCastReceiverDataStr;

            sendBroadcastDataToServer(request);
        }
    }

    /**
     * Unlike the other senders it has no attachment check, and it retries with the same request:
     * 60 s after a 401, 10 s after other errors or failures.
     */
    private void sendBroadcastDataToServer(
            UpdateBroadcastReferrerDataRequestModel request
    ) {
        Call<Void> call = FincaApiService
                .getInstance()
                .updateBroadcastReferrerData(request);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(
                    @NonNull Call<Void> call,
                    @NonNull Response<Void> response
            ) {
                if (!response.isSuccessful()) {
                    if (response.code() == notAuthorizedStatusCode) {
                        syncBroadcastHandler.postDelayed(
                                () -> sendBroadcastDataToServer(request),
                                longRetryDelay
                        );
                    } else {
                        syncBroadcastHandler.postDelayed(
                                () -> sendBroadcastDataToServer(request),
                                retryDelay
                        );
                    }
                    return;
                }

                SharedPreferences.Editor editor = getSpEditor();

                // Marking the data synced makes later syncBroadcastData calls skip it.
                editor.putBoolean(
                        ReferrerReceiver.BroadCastReceiverSyncedKey,
                        true
                );
                editor.apply();
            }

            @Override
            public void onFailure(
                    @NonNull Call<Void> call,
                    @NonNull Throwable t
            ) {
                syncBroadcastHandler.postDelayed(
                        () -> sendBroadcastDataToServer(request),
                        retryDelay
                );
            }
        });
    }
}
