package ir.lantara.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import finca.backend.BackendServer;

import ir.lantara.app.jsInterfaces.JavaScriptInterface;
import ir.lantara.app.network.FincaApiService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Runs the app as the host would, against the backend stand-in that the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File FILES = new File("target/backend-files");
    static BackendServer backend;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetBackend() throws IOException {
        if (backend == null) {
            FILES.mkdirs();
            backend = BackendServer.start(FILES);
            System.setProperty("finca.api.baseUrl", backend.baseUrl());
        }
        backend.reset();
    }

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        // A new process would start these afresh: the FileProvider's roots point into this test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        if (AppDatabase.INSTANCE != null)
            AppDatabase.INSTANCE.close();
        AppDatabase.INSTANCE = null;
        FincaApiService.setToken("");
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Launches and waits until the backend has created the install (10 s after the start). */
    MainActivity launchInstalled() {
        launch();
        until(() -> activity.splashFragment.initDataSent);
        return activity;
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SharedPreferencesKey, 0);
    }

    AppDatabase database() {
        return AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    JavaScriptInterface page() {
        return (JavaScriptInterface) web().getJavascriptInterface("JSInterface");
    }

    ShadowWebView web() {
        return shadowOf(activity.webViewFragment.webView);
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    List<String> received(String call) {
        return backend.received("api/" + call);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Moves the clock on by millis, then gives the HTTP and database threads real time to answer. */
    void settle(long millis) throws InterruptedException {
        idle(millis);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** Runs the main looper on, and lets the other threads work, until the condition holds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
