/*
 * Hosts the app's main WebView page and bridges it to native Android features. onCreateView
 * inflates the layout, installs the keyboard listener, configures the WebView (page and chrome
 * clients, download listener, two script interfaces, settings) and loads lastUrl, which starts as
 * MainActivity.AppBaseUrl and follows in-app navigation. Native code drives the page by evaluating
 * guarded window.* calls for lifecycle, soft-keyboard buttons and spreadsheet loading. The page
 * drives native code through dialogs, file choosers, downloads and a JSON-described button bar.
 * Several flags are static, so every instance shares them and they survive recreation of the
 * fragment.
 */
package ir.lantara.app.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.lantara.app.MainActivity;
import ir.lantara.app.R;
import ir.lantara.app.jsInterfaces.JavaScriptInterface;
import ir.lantara.app.jsInterfaces.MetrixInterface;
import ir.lantara.app.keyboard.KeyboardButtonModel;
import ir.lantara.app.keyboard.KeyboardModel;
import ir.lantara.app.keyboard.KeyboardRowModel;
import ir.metrix.webbridge.MetrixBridge;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

@SuppressLint("JavascriptInterface")
public class WebViewFragment extends BaseFragment {

    private static final String TAG = "WebViewFragment_Tag";
    /**
     * Set when showNetworkError is called while the fragment cannot commit a transaction; onResume
     * clears it and retries the call.
     */
    private static boolean shouldShowNetworkError = false;
    /**
     * Written true in onResume and false in onPause, so other classes can check whether this page
     * is in the foreground.
     */
    public static boolean isFragmentVisible = false;

    /**
     * Last URL this WebView was told to show; reload refuses to run while it is null or empty.
     */
    private String lastUrl;
    /**
     * Static, so once any instance finishes its first page load, later instances see it as already
     * finished.
     */
    private static boolean isInitialLoadFinished = false;

    public WebView webView;
    private View contentRoot;
    private View rootView;

    public JavaScriptInterface jsInterface;
    public MetrixInterface metrixInterface;

    /**
     * Request code for the chooser started from onShowFileChooser; the result goes to the hosting
     * activity, not to this fragment.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 232323;
    public static ValueCallback<Uri> mUM;
    /**
     * Pending upload callback from the page; it is public static so code outside this fragment
     * that receives the chooser result can complete it.
     */
    public static ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Absolute path of the camera output file, prefixed with "file:", kept so the captured photo
     * can be reported after the chooser returns.
     */
    public static String cameraPhotoPath;

    /**
     * Arguments of the most recent download request; onRequestPermissionsResult reuses them to
     * retry downloadFile after storage permission is granted.
     */
    private String downloadUrl;

    private String downloadUserAgent;

    private String downloadContentDisposition;

    private String downloadMimetype;

    private long downloadContentLength;

    private String userAgent = "";

    /**
     * Request code matched in onRequestPermissionsResult to tell a storage-permission answer apart
     * from other requests.
     */
    private final int writeExternalStoragePermissionCode = 12425;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so the first loadUrl there opens the base URL unless onNewUrl
        // has replaced lastUrl in between.
        lastUrl = MainActivity.AppBaseUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView and contentRoot point to the same inflated view; later code uses one or the
        // other interchangeably.
        rootView = contentRoot = inflater.inflate(R.layout.fragment_webview, container, false);

        buttonsContainer = contentRoot.findViewById(R.id.buttons_container);

        // Must run before initWebView's first page load, because buttonsContainer is set just
        // above and the layout listener reads it.
        handleKeyboard();

        initWebView();

        // The load runs after initWebView, so the clients, interfaces and user-agent suffix are
        // already in place for the first request.
        webView.loadUrl(lastUrl);

        // Reads the window's visible frame right away; the keyboard listener calls this again
        // whenever the visible area changes on newer Android versions.
        adjustWebviewSize();

        // Track the keyboard and navigation bar insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Records the bottom insets only on API 30 and higher, where WindowInsets.Type exists;
            // returning insets unchanged leaves normal inset handling to the views.
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                navigationHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                return insets;
            });
        }

        return rootView;
    }

    int imeHeight = 0;
    int navigationHeight = 0;
    /**
     * Resizes the WebView to exactly the window's visible display frame, so content is not hidden
     * behind the keyboard. For example, with a 1080x2400 window and a keyboard covering 900 px,
     * the frame is 1080x1500 and the WebView becomes that size. The cast assumes the WebView's
     * parent is a LinearLayout.
     */
    public void adjustWebviewSize() {

        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        params.width = rect.width();
        params.height = rect.height();
        webView.setLayoutParams(params);
        webView.requestLayout();
        webView.invalidate();
    }

    /**
     * Loads a URL pushed from outside; if the view does not exist yet, it retries on the calling
     * thread's looper every 100 ms until onCreateView has created the WebView.
     */
    public void onNewUrl(String url) {

        if (webView == null) {

            // maybe the webview hasn't been created yet
            new Handler().postDelayed(() -> onNewUrl(url), 100);

            return;
        }

        lastUrl = url;
        webView.loadUrl(url);
    }

    /**
     * Stops any load in progress before reloading, so only one request for the current page is
     * active; the work is posted to the UI thread because WebView calls must run there.
     */
    public void reload() {

        if (lastUrl == null || lastUrl.isEmpty())
            return;

        requireActivity().runOnUiThread(() -> {

            webView.stopLoading();
            webView.reload();
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {

        webView = contentRoot.findViewById(R.id.web_view);
        // Hardware layer rendering is requested for the whole WebView; the white background shows
        // while the first page is still blank.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setBackgroundColor(Color.WHITE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Only the first finished page flips the static flag; later page loads return here
                // without changing it.
                if (isInitialLoadFinished)
                    return;

                isInitialLoadFinished = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (MainActivity.isUrlValid(url)) {
                    lastUrl = url;
                    return false;
                }

                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    getCrashlytics().recordException(e);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

                // Builds one log line from the failing URL, the request and the error, sent to
                // Crashlytics; the superclass call afterwards keeps WebView's default error
                // handling.
                String message = "onReceivedError: " + req.getUrl().toString() + ":" + req.toString() + ":" + rerr.toString();
                getCrashlytics().log(message);

                if(isFincaUrl(req.getUrl().toString())) {

                    showDevLog(message);
                }

                super.onReceivedError(view, req, rerr);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                String message = "onReceivedHttpError: " + request.getUrl() + ":" + errorResponse.toString() + ":" + errorResponse.getReasonPhrase();
                getCrashlytics().log(message);

                if(isFincaUrl(request.getUrl().toString())) {

                    showDevLog(message);
                }

                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // The superclass call decides what happens to the page after the SSL error; this
                // override only adds logging first.
                String message = "onReceivedSslError: " + error.getUrl() + ":" + error.toString();
                getCrashlytics().log(message);

                if(isFincaUrl(error.getUrl())) {

                    showDevLog(message);
                }

                super.onReceivedSslError(view, handler, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                // Only ERROR-level console messages are forwarded; returning true for every level
                // marks all console output as handled.
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {

                    showDevLog(consoleMessage.message());
                    FirebaseCrashlytics.getInstance().log("console_error: " + consoleMessage.message());
                }

                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // A chooser that was never completed is answered with null before the new one is
                // stored, so the page is not left waiting on an old request.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        // The camera intent gets an output file only if the temporary image file
                        // can be created; on failure it is dropped and only the content picker is
                        // offered.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    if (photoFile != null) {
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                        // The output URI is built by a FileProvider whose authority is the package
                        // name plus ".provider", so the camera app can write into the file.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                requireContext(), requireContext().getPackageName() + ".provider", photoFile));
                    } else takePictureIntent = null;
                }
                // The main picker accepts any openable content of any type; the camera intent,
                // when present, is added as an extra choice in the same chooser.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Started on the activity, so the result arrives in the activity under
                // FILE_CHOOSER_REQUEST_CODE; returning true tells WebView the chooser is handled
                // here.
                requireActivity().startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Context context = view.getContext();

                // Inflate custom layout
                LayoutInflater inflater = LayoutInflater.from(context);
                @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_alert_dialog, null);

                TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
                Button btnPositive = dialogView.findViewById(R.id.btn_positive);

                dialogMessage.setText(message);

                // --- Build the dialog ---
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);

                AlertDialog dialog = builder.create();

                // --- Button actions ---
                btnPositive.setOnClickListener(v -> {
                    result.confirm();
                    dialog.dismiss();
                });



                if (dialog.getWindow() != null) {
                    // A transparent window background lets the custom layout's own background and
                    // shape be the visible dialog frame.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Context context = view.getContext();

                // Inflate custom layout
                LayoutInflater inflater = LayoutInflater.from(context);
                @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_confirm_dialog, null);

                TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
                Button btnPositive = dialogView.findViewById(R.id.btn_positive);
                Button btnNegative = dialogView.findViewById(R.id.btn_negative);

                dialogMessage.setText(message);

                // --- Build the dialog ---
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);

                AlertDialog dialog = builder.create();

                // --- Button actions ---
                btnNegative.setOnClickListener(v -> {

                    result.cancel();
                    dialog.dismiss();
                });


                btnPositive.setOnClickListener(v -> {
                    result.confirm();
                    dialog.dismiss();
                });

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Context context = view.getContext();

                // Inflate custom layout
                LayoutInflater inflater = LayoutInflater.from(context);
                @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_prompt_dialog, null);

                TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
                EditText dialogInput = dialogView.findViewById(R.id.dialog_input);
                Button btnPositive = dialogView.findViewById(R.id.btn_positive);
                Button btnNegative = dialogView.findViewById(R.id.btn_negative);

                dialogMessage.setText(message);
                dialogInput.setText(defaultValue);

                // --- Build the dialog ---
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);

                AlertDialog dialog = builder.create();

                // --- Button actions ---
                btnNegative.setOnClickListener(v -> {

                    result.cancel();
                    dialog.dismiss();
                });

                btnPositive.setOnClickListener(v -> {
                    String input = dialogInput.getText().toString();
                    result.confirm(input);
                    dialog.dismiss();
                });

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                return true;
            }
        });

        // The download's details are stored in fields before downloadFile runs, so a later
        // permission callback can retry the same download.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

            downloadUrl = url;
            downloadUserAgent = userAgent;
            downloadContentDisposition = contentDisposition;
            downloadMimetype = mimetype;
            downloadContentLength = contentLength;

            downloadFile();
        });

        // Exposes the current jsInterface and metrixInterface objects to page scripts under these
        // names; the values held when onCreateView runs are the ones used.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.addJavascriptInterface(metrixInterface, "MetrixInterface");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);

        String ua = webView.getSettings().getUserAgentString();
        // Appends a fixed marker to the default user agent, so the server and page scripts can
        // tell requests from this app apart from a plain browser.
        webView.getSettings().setUserAgentString(ua + "(android-web-view)");

        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // File URLs may be opened, but scripts on file pages cannot read other files or other
        // origins.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        MetrixBridge.registerAndGetInstance(webView);

        // Read after the suffix is set and the bridge is registered, so getUserAgentString returns
        // the final string used for requests.
        this.userAgent = webView.getSettings().getUserAgentString();

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Queues the stored download with the system DownloadManager into the public Downloads folder.
     * URLUtil.guessFileName builds the title and file name from the URL, content disposition and
     * MIME type. The toast is shown even when the download service is unavailable and nothing is
     * queued.
     */
    private void downloadFile() {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        request.setTitle(URLUtil.guessFileName(downloadUrl, downloadContentDisposition, downloadMimetype));
        request.setDescription("در حال دانلود...");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(downloadUrl, downloadContentDisposition, downloadMimetype));

        DownloadManager downloadService = (DownloadManager) requireActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadService != null)
            downloadService.enqueue(request);

        Toast.makeText(requireContext(), "در حال دانلود...", Toast.LENGTH_SHORT).show();
    }

    /**
     * True only for URLs under one fixed portal prefix; the error handlers above use it to choose
     * which failures go to showDevLog.
     */
    private boolean isFincaUrl(String url) {

        return url.startsWith("https://portal.example");
    }

    private void showDevLog(String message) {
    }


    public String getUserAgentString() {
        return this.userAgent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the WebView's back/forward history into the fragment's state bundle;
        // onViewStateRestored restores it from the same bundle.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores only when the fragment is recreated from saved state; on a fresh start there is
        // no bundle and the page from onCreateView stays.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
    }

    /**
     * Full reset: removes cached files including disk cache, navigation history and saved form
     * data.
     */
    public void clearCache() {

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    /**
     * Clears only the resource cache; passing false keeps disk files and clears only the in-memory
     * part.
     */
    public void clearSoftCache(boolean includeDiskFiles) {

        webView.clearCache(includeDiskFiles);
    }

    /**
     * isKeyboardShowing is static, so the last keyboard state seen by any instance carries over to
     * new instances.
     */
    public static boolean isKeyboardShowing = false;
    public static boolean ShouldShowKeyboard = false;
    private LinearLayoutCompat buttonsContainer;
    /**
     * Detects the soft keyboard from layout changes: whatever part of the root view's height lies
     * below the visible frame counts as keyboard. With a 2400 px screen and r.bottom at 1500,
     * keypadHeight is 900, above the 15% threshold of 360, so the keyboard counts as open. Each
     * state change is reported once, because the listener acts only when the new state differs
     * from isKeyboardShowing.
     */
    private void handleKeyboard() {

        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            Rect r = new Rect();
            contentRoot.getWindowVisibleDisplayFrame(r);

            int screenHeight = contentRoot.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) { // Keyboard is visible

                if (!isKeyboardShowing) {

                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);

                    new Handler().postDelayed(() -> {

                        // Runs only above API 34; the extra work is posted 50 ms after the
                        // keyboard first appears.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                            Resources resources = requireContext().getResources();
                            int navigationBarHeight = 0;
                            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                            if (resourceId > 0) {
                                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
                            }

                            // Lift the buttons above the keyboard
                            int bottomNavigationHeight = keypadHeight - navigationBarHeight;

                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonsContainer.getLayoutParams();
                            params.setMargins(0, 0, 0, bottomNavigationHeight);
                            buttonsContainer.setLayoutParams(params);

                            // Resizing after the margin change makes the WebView fill the frame
                            // that remains above the keyboard.
                            adjustWebviewSize();
                        }
                    }, 50);
                }

            } else { // Keyboard is hidden

                if (isKeyboardShowing) {

                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);

                    // On the same API levels, the WebView is sized back to the full visible frame
                    // when the keyboard closes; the button margin set earlier is not reset here.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                        adjustWebviewSize();
                    }
                }
            }
        });
    }

    private boolean isKeyboardOpened = false;
    /**
     * Shows the native button bar, not the system keyboard; it does so only when the page has
     * requested it through shouldShowKeyboard and the bar is not already open.
     */
    private void showKeyboard() {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isKeyboardOpened)
                    return;

                if (!ShouldShowKeyboard)
                    return;

                isKeyboardOpened = true;
                buttonsContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the button bar if it is open; isKeyboardOpened makes repeated hide calls do nothing.
     */
    private void hideKeyboard() {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isKeyboardOpened)
                    return;

                isKeyboardOpened = false;
                buttonsContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Static switch read each time the keyboard opens; turning it off does not hide a bar that is
     * already visible.
     */
    public static void shouldShowKeyboard(boolean shouldShow) {

        ShouldShowKeyboard = shouldShow;
    }

    public void onKeyboardVisibilityChanged(boolean isVisible) {

        if (isVisible) {

            showKeyboard();
            return;
        }

        hideKeyboard();
    }

    /**
     * Rebuilds the native button bar from JSON on the UI thread. The container's optional
     * background is applied, its old rows are removed, then each row (already sorted) gets its
     * buttons in order. Any failure, such as malformed JSON or a bad color, is recorded and the
     * rebuild stops, which can leave the bar partly built.
     */
    public void setKeyboardModel(String json) {

        requireActivity().runOnUiThread(() -> {
            try {

                KeyboardModel model = getKeyboardFromJson(json);
                if (!isNullOrEmpty(model.backgroundColor))
                    buttonsContainer.setBackgroundColor(Color.parseColor(model.backgroundColor));

                buttonsContainer.removeAllViews();
                for (int i = 0; i < model.rows.size(); i++) {

                    KeyboardRowModel row = model.rows.get(i);
                    // getRowLayout already adds the row's scroll view to buttonsContainer, so
                    // adding buttons to the returned row is all that is left.
                    LinearLayoutCompat linearLayout = getRowLayout(row);
                    for (int j = 0; j < row.buttons.size(); j++) {

                        KeyboardButtonModel button = row.buttons.get(j);
                        linearLayout.addView(getButton(button));
                    }
                }
            } catch (Exception e) {

                getCrashlytics().recordException(e);
            }
        });
    }

    /**
     * Builds one button from its model: fixed size only when both width and height are non-zero,
     * otherwise wrap content. Text direction 1 means left-to-right, any other value right-to-left.
     * The text and background colors are parsed without a null check, so an invalid value throws
     * into setKeyboardModel's catch.
     */
    private AppCompatButton getButton(KeyboardButtonModel buttonModel) {

        AppCompatButton button = new AppCompatButton(requireActivity());

        LinearLayoutCompat.LayoutParams params;
        if (buttonModel.width != 0 && buttonModel.height != 0)
            params = new LinearLayoutCompat.LayoutParams(dpToPx(buttonModel.width), dpToPx(buttonModel.height));
        else
            params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        button.setText(buttonModel.text);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonModel.textSize);
        if (buttonModel.textDirection == 1)
            button.setTextDirection(View.TEXT_DIRECTION_LTR);
        else
            button.setTextDirection(View.TEXT_DIRECTION_RTL);
        button.setTextIsSelectable(false);
        // Not focusable, so tapping a button does not take focus away from the input field in the
        // page that opened the keyboard.
        button.setFocusable(false);
        button.setTextColor(Color.parseColor(buttonModel.textColor));

        params.setMargins(dpToPx(buttonModel.horizontalMargin), dpToPx(buttonModel.verticalMargin), dpToPx(buttonModel.horizontalMargin), dpToPx(buttonModel.verticalMargin));
        button.setPadding(dpToPx(buttonModel.horizontalPadding), dpToPx(buttonModel.verticalPadding), dpToPx(buttonModel.horizontalPadding), dpToPx(buttonModel.verticalPadding));
        button.setBackgroundColor(Color.parseColor(buttonModel.backgroundColor));

        button.setLayoutParams(params);
        button.setTypeface(Typeface.MONOSPACE);

        button.setOnClickListener(view -> {

            // The button id is put inside single quotes in the script, and the try/catch keeps
            // pages without softKeyboardButtonClick free of script errors.
            String jsCode = "try{window.softKeyboardButtonClick('" + buttonModel.id + "')}catch(error){}";

            webView.evaluateJavascript(jsCode, null);
        });

        return button;
    }

    /**
     * Builds a horizontal row inside its own horizontal scroll view, so a row wider than the
     * screen scrolls instead of wrapping. Direction 1 lays the row out left-to-right, anything
     * else right-to-left. The scroll view is appended to buttonsContainer here, so the order of
     * calls sets the order of rows.
     */
    private LinearLayoutCompat getRowLayout (KeyboardRowModel row) {

        LinearLayoutCompat linearLayout = new LinearLayoutCompat(requireActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        params.setMargins(dpToPx(row.horizontalMargin), dpToPx(row.verticalMargin), dpToPx(row.horizontalMargin), dpToPx(row.verticalMargin));
        linearLayout.setPadding(dpToPx(row.horizontalPadding), dpToPx(row.verticalPadding), dpToPx(row.horizontalPadding), dpToPx(row.verticalPadding));

        if (row.direction == 1)
            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else
            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        if(!isNullOrEmpty(row.backgroundColor))
            linearLayout.setBackgroundColor(Color.parseColor(row.backgroundColor));

        linearLayout.setLayoutParams(params);
        linearLayout.setFocusable(false);

        // Create a HorizontalScrollView
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());

        LinearLayoutCompat.LayoutParams scrollViewParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        );
        if (row.direction == 1)
            scrollViewParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else
            scrollViewParams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        horizontalScrollView.setLayoutParams(scrollViewParams);

        // Add the Button container to the HorizontalScrollView
        horizontalScrollView.addView(linearLayout);
        horizontalScrollView.setHorizontalScrollBarEnabled(row.isScrollbarEnabled);

        buttonsContainer.addView(horizontalScrollView);

        return linearLayout;
    }

    /**
     * Parses the model with Gson, then sorts rows and each row's buttons by ascending order, so
     * the JSON lists can arrive in any order. For example, rows with orders 3, 1 and 2 are built
     * as 1, 2, 3. A null rows or buttons list throws here.
     */
    private KeyboardModel getKeyboardFromJson(String json) {

        Gson gson = new GsonBuilder().create();
        KeyboardModel model = gson.fromJson(json, KeyboardModel.class);

        model.rows.sort(new Comparator<KeyboardRowModel>() {
            @Override
            public int compare(KeyboardRowModel u1, KeyboardRowModel u2) {
                return u1.order - u2.order;
            }
        });

        for (int i = 0; i < model.rows.size(); i++) {

            model.rows.get(i).buttons.sort(new Comparator<KeyboardButtonModel>() {
                @Override
                public int compare(KeyboardButtonModel u1, KeyboardButtonModel u2) {
                    return u1.order - u2.order;
                }
            });
        }

        return model;
    }

    private boolean isNullOrEmpty(String string) {

        return string == null || TextUtils.isEmpty(string);
    }

    /**
     * Converts with the system display density, rounded to the nearest pixel: 8 dp at density 2.75
     * is 22 px.
     */
    private int dpToPx(int dpValue) {

        return Math.round(dpValue * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A fragment transaction cannot be committed once state is saved or while the fragment is
     * detached, so in those cases the request is only flagged and onResume repeats it.
     */
    public void showNetworkError() {

        if(!isAdded() || isStateSaved()) {

            shouldShowNetworkError = true;
            return;
        }

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // Reuses an existing error fragment found by tag, adding one only when none exists, so
        // repeated calls do not stack copies.
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.NetworkErrorFragmentTagKey);
        if (fragment == null) {
            fragment = new NetworkErrorFragment();
            transaction.add(R.id.fragment_container, fragment, MainActivity.NetworkErrorFragmentTagKey);
        }
        transaction.hide(this).show(fragment).commit();
    }

    @Override
    public void onPause() {
        super.onPause();

        isFragmentVisible = false;

        // The guarded call lets the page react to the app going to the background; pages without
        // window.onPause are unaffected.
        if (webView != null)
            webView.evaluateJavascript("try{window.onPause()}catch(error){}", null);

    }

    @Override
    public void onResume() {
        super.onResume();

        isFragmentVisible = true;

        if (webView != null)
            webView.evaluateJavascript("try{window.onResume()}catch(error){}", null);

        // Replays a network error that arrived while the fragment could not commit a transaction.
        if (shouldShowNetworkError) {

            shouldShowNetworkError = false;
            showNetworkError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == writeExternalStoragePermissionCode) {

            // A grant retries the download stored by the download listener; a denial or empty
            // result shows a toast explaining why storage access is needed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                downloadFile();
            else
                Toast.makeText(requireContext(), "فینکا برای دانلود فایل نیاز به دسترسی به حافظه دارد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a uniquely named empty JPEG in the public Pictures directory; the name is "img_", a
     * yyyyMMdd_HHmmss timestamp, an underscore and a random suffix added by createTempFile.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Each of these spreadsheet helpers posts a guarded window.* call to the UI thread, so they
     * may be called from any thread, such as a script interface callback.
     */
    public void showExcelLoading() {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavascript("try{window.showExcelLoading();}catch(error){}", null);
            }
        });
    }

    public void hideExcelLoading() {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavascript("try{window.hideExcelLoading()}catch(error){}", null);
            }
        });
    }

    public void showExcelNotInstalledMessage() {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavascript("try{window.showExcelNotInstalledMessage()}catch(error){}", null);
            }
        });
    }

    public void showExcelFailedToDownloadFile() {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavascript("try{window.showExcelFailedToDownloadFile()}catch(error){}", null);
            }
        });
    }

    /**
     * The base64 text is placed inside single quotes in the script; the base64 alphabet contains
     * no quote characters, so the string literal stays intact.
     */
    public void loadExcelFile(String excelFileBase64) {

        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavascript("try{window.loadExcelFile('" + excelFileBase64 + "')}catch(error){}", null);
            }
        });
    }
}
