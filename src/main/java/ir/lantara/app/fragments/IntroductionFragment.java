/*
 * Records when its view is created; when the pass button is tapped, it stores a flag so it is not
 * shown again, reports the time spent on it through the activity's splash fragment, and then swaps
 * to the web view fragment with a slide animation.
 */
package ir.lantara.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import ir.lantara.app.MainActivity;
import ir.lantara.app.R;

/**
 * The first-run screen: shown by SplashFragment until it is passed once.
 */
public class IntroductionFragment extends BaseFragment {

    private long shownAt;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, container, false);
        // Start of the reported duration; it is reset on each view creation, so a recreated view
        // restarts the count.
        shownAt = System.currentTimeMillis();
        view.findViewById(R.id.intro_pass_button).setOnClickListener(v -> pass());
        return view;
    }

    private void pass() {
        getSpEditor().putBoolean("ShouldShowIntroductionFragmentKey", false).apply();

        MainActivity activity = (MainActivity) requireActivity();
        activity.splashFragment.sendIntroductionPassedData(System.currentTimeMillis() - shownAt);

        FragmentManager fm = activity.getSupportFragmentManager();
        WebViewFragment webViewFragment = (WebViewFragment) fm.findFragmentByTag(MainActivity.WebViewFragmentTagKey);
        // The web view fragment must already be added under WebViewFragmentTagKey; it is resized
        // first and then shown in the same transaction that hides this screen.
        webViewFragment.adjustWebviewSize();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .hide(this)
                .show(webViewFragment)
                .commit();
    }
}
