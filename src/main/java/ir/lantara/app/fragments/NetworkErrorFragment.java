/*
 * The retry button does nothing while the network is unavailable; otherwise it hides this screen,
 * shows the web view fragment found by its tag, and asks it to reload.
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
 * Shown by WebViewFragment when the network is lost; retry with the network back returns to the
 * web view and reloads it.
 */
public class NetworkErrorFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_error, container, false);
        view.findViewById(R.id.network_retry_button).setOnClickListener(v -> retry());
        return view;
    }

    private void retry() {
        // A tap with no connection leaves this screen in place, so the user can simply try again.
        if (!isNetworkAvailable())
            return;

        FragmentManager fm = requireActivity().getSupportFragmentManager();
        WebViewFragment webViewFragment = (WebViewFragment) fm.findFragmentByTag(MainActivity.WebViewFragmentTagKey);
        fm.beginTransaction().hide(this).show(webViewFragment).commit();
        // The reload is requested right after the commit is queued, and commit runs later, so it
        // does not wait for the fragment to become visible.
        webViewFragment.reload();
    }
}
