/*
 * Base class for the app's fragments that reads the preference file named by MainActivity,
 * including the stored JWT, and gathers device facts: app and WebView versions, device name, VPN
 * use, dark mode and connectivity. Helpers that go through requireContext or requireActivity throw
 * when the fragment is not attached, while getUniqueId returns null instead. Version lookups share
 * getPackageInfo, so a package that is not installed gives a null name or a zero code.
 */
package ir.lantara.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.lantara.app.MainActivity;

/**
 * What the app's fragments share: the app's preferences and the device facts they send.
 */
public class BaseFragment extends Fragment {

    protected SharedPreferences getSp() {
        return requireContext().getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    protected SharedPreferences.Editor getSpEditor() {
        return getSp().edit();
    }

    protected String getJwtToken() {
        // Null when no token has been stored under MainActivity.JwtTokenKey.
        return getSp().getString(MainActivity.JwtTokenKey, null);
    }

    protected FirebaseCrashlytics getCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * The attached activity's device key; null while detached, which every sender retries on.
     */
    protected String getUniqueId() {
        MainActivity activity = (MainActivity) getActivity();
        return activity == null ? null : activity.getUniqueId();
    }

    protected int getVersionCode() {
        return getCustomPackageVersionCode(requireContext().getPackageName());
    }

    protected String getVersionName() {
        return getCustomPackageVersionName(requireContext().getPackageName());
    }

    protected String getDeviceName() {
        // Manufacturer and model joined by one space; e.g. "Acme" and "X1" give "Acme X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    protected String getSystemWebViewVersionName() {
        // Null when no WebView package is available, so callers get a null name or a zero code
        // rather than an exception.
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null ? null : info.versionName;
    }

    protected int getSystemWebViewVersionCode() {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null ? 0 : info.versionCode;
    }

    protected String getCustomPackageVersionName(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? null : info.versionName;
    }

    protected int getCustomPackageVersionCode(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        // A package that is not installed reports 0 here.
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return requireContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected boolean isUsingVpn() {
        ConnectivityManager cm = getConnectivityManager();
        // Only the active network is checked; when it has no capabilities, the result is false.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    protected boolean isDarkMode() {
        return ((MainActivity) requireActivity()).isDarkMode();
    }

    protected boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        // Needs both an active network and a connected state, so a network that is still
        // connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
