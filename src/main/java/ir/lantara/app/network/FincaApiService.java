/*
 * Retrofit interface for the backend's install, attribution, deep-link and notification endpoints,
 * all of them POSTs with Gson-encoded bodies. Gson writes each model's field names unchanged as
 * JSON keys, so the mix of capitalized and lower-case names in the models is exactly what the
 * server receives. getInstance builds one shared client under a lock on State and adds an
 * interceptor that reads State.token on each request, so setToken affects later calls without a
 * rebuild. Only the create call and the notification sync call return models; the rest are
 * Call<Void>.
 */
package ir.lantara.app.network;

import android.os.Handler;
import android.os.Looper;

import ir.lantara.app.MainActivity;
import ir.lantara.app.helpers.models.CampaignDataModel;
import ir.lantara.app.network.models.CreateApplicationInstallRequestModel;
import ir.lantara.app.network.models.CreateApplicationInstallResponseModel;
import ir.lantara.app.network.models.SyncDeepLinkClickRequestModel;
import ir.lantara.app.network.models.SyncNotificationRequestModel;
import ir.lantara.app.network.models.SyncNotificationResponseModel;
import ir.lantara.app.network.models.UpdateApplicationInstallIntroductionDataRequestModel;
import ir.lantara.app.network.models.UpdateApplicationInstallTokenRequestModel;
import ir.lantara.app.network.models.UpdateApplicationInstallUserRequestModel;
import ir.lantara.app.network.models.UpdateBroadcastReferrerDataRequestModel;
import ir.lantara.app.network.models.UpdateGoogleReferrerDataRequestModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The Finca backend API. Retrofit implements the calls; getInstance builds the client once.
 * Callbacks are delivered on the Android main thread.
 */
public interface FincaApiService {
    /**
     * Its response model carries a deviceUniqueKey.
     */
    @POST("api/ApplicationInstall/Create")
    Call<CreateApplicationInstallResponseModel> createApplicationInstall(@Body CreateApplicationInstallRequestModel request);

    /**
     * Takes the same request model as create but returns no body.
     */
    @POST("api/ApplicationInstall/Update")
    Call<Void> updateApplicationInstall(@Body CreateApplicationInstallRequestModel request);

    @POST("api/ApplicationInstall/UpdateUser")
    Call<Void> updateApplicationInstallUser(@Body UpdateApplicationInstallUserRequestModel request);

    @POST("api/ApplicationInstall/UpdateToken")
    Call<Void> updateApplicationInstallToken(@Body UpdateApplicationInstallTokenRequestModel request);

    @POST("api/ApplicationInstall/UpdateIntroductionData")
    Call<Void> updateApplicationInstallIntroductionData(@Body UpdateApplicationInstallIntroductionDataRequestModel request);

    @POST("api/ApplicationInstall/UpdateCampaignData")
    Call<Void> updateCampaignData(@Body CampaignDataModel request);

    @POST("api/ApplicationInstall/UpdateGoogleReferrerData")
    Call<Void> updateGoogleReferrerData(@Body UpdateGoogleReferrerDataRequestModel request);

    @POST("api/ApplicationInstall/UpdateBroadcastReferrerData")
    Call<Void> updateBroadcastReferrerData(@Body UpdateBroadcastReferrerDataRequestModel request);

    @POST("api/DeepLinkClick/Sync")
    Call<Void> syncDeepLinkClicks(@Body SyncDeepLinkClickRequestModel request);

    @POST("api/Notification/Sync")
    Call<SyncNotificationResponseModel> syncNotifications(@Body SyncNotificationRequestModel request);

    /**
     * The base URL is MainActivity.ApiBaseUrl, or the system property "finca.api.baseUrl" when it
     * is set at the time the instance is built.
     */
    static FincaApiService getInstance() {
        // Locking on State.class makes the null check and the build a single step, so concurrent
        // first callers all receive one instance.
        synchronized (State.class) {
            if (State.instance == null) {
                String baseUrl = System.getProperty("finca.api.baseUrl", MainActivity.ApiBaseUrl);
                // Retrofit rejects a base URL that does not end in a slash; e.g. "host/v1" becomes
                // "host/v1/".
                if (!baseUrl.endsWith("/"))
                    baseUrl += "/";

                OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                    Request request = chain.request();
                    // Read from the volatile field on each request, so a token set on another
                    // thread is seen by the next call.
                    String token = State.token;
                    // A null or empty token sends the request without the header; e.g. token "abc"
                    // adds "Authorization: Bearer abc".
                    if (token != null && !token.isEmpty())
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    return chain.proceed(request);
                }).build();

                // The callback executor posts each callback to the main looper through a new
                // Handler, so callbacks run later in that queue rather than inline.
                State.instance = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r))
                        .build()
                        .create(FincaApiService.class);
            }
            return State.instance;
        }
    }

    /**
     * Sets the JWT sent as "Authorization: Bearer" on every later request; empty sends none.
     */
    static void setToken(String token) {
        State.token = token;
    }

    /** Holds the shared instance and token; not for use by callers. */
    final class State {
        /**
         * Starts empty, which the interceptor treats like null: no header is sent.
         */
        private static volatile String token = "";
        /**
         * Written only inside the synchronized block in getInstance.
         */
        private static FincaApiService instance;

        private State() {
        }
    }
}
