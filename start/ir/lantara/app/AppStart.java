/*
 * Launches MainActivity under Robolectric with a launcher intent, after starting a local
 * BackendServer and putting its address in the system property finca.api.baseUrl. It then advances
 * the main looper in steps until the app records in shared preferences that its token reached the
 * server, or until 20 s of real time have passed. Last, it prints the visible fragments, the
 * splash slogan, the web view's last URL and the bodies the backend got for three install paths,
 * and saves the drawn window as a PNG.
 */
package ir.lantara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import finca.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric (its host here) against the backend stand-in, as a
 * launcher would, and reports what the screen shows and what the backend received.
 * Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, and mkdirs simply returns false when the
        // folder already exists.
        File files = new File("target/backend-files");
        files.mkdirs();
        BackendServer backend = BackendServer.start(files);
        // This is set before the activity is built, so anything that reads the property during
        // setup already gets the server's address.
        System.setProperty("finca.api.baseUrl", backend.baseUrl());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // get() returns it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The splash moves on after 3 s; the first uploads wait 10 s for the install record.
        long end = System.currentTimeMillis() + 20000;
        // The limit is wall-clock time, not looper time: each pass sleeps 25 ms but moves the
        // looper 250 ms, so up to 800 passes in 20 s can advance the looper by as much as 200 s.
        while (System.currentTimeMillis() < end && !activity.getSharedPreferences(MainActivity.SharedPreferencesKey, 0)
                .getBoolean(MainActivity.FirebaseTokenSentToServerKey, false)) {
            // idleFor moves the paused main looper's clock forward and runs every task due by
            // then, which is how delayed posts such as the splash timeout fire without waiting in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The short sleep gives real time to threads other than the main looper.
            Thread.sleep(25);
        }

        // Only fragments that are not hidden are printed, so the line shows which screen is in
        // front.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (!fragment.isHidden())
                System.out.println("Visible fragment: " + fragment.getClass().getSimpleName());
        // requireView throws IllegalStateException if the splash fragment has no view.
        TextView slogan = activity.splashFragment.requireView().findViewById(R.id.splash_slogan_text);
        System.out.println("Slogan: " + slogan.getText());
        // The shadow reports the last URL passed to the web view, or null if none was loaded.
        System.out.println("Web view URL: " + shadowOf(activity.webViewFragment.webView).getLastLoadedUrl());
        // received returns an empty list, not null, for a path that was never posted to.
        for (String path : new String[]{"api/ApplicationInstall/Create", "api/ApplicationInstall/UpdateToken",
                "api/ApplicationInstall/UpdateGoogleReferrerData"})
            System.out.println("Backend received " + path + ": " + backend.received(path));

        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has not been laid out and
        // its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
        backend.stop();
    }
}
