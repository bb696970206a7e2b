/*
 * Fetches a file once and returns a FileProvider content URI for it. download checks the target
 * folder first: a file that already exists is reported as cached and delivered at once. Otherwise
 * a new thread streams the HTTP body into the file and posts the result back. deliver turns the
 * file into a URI under the package's ".provider" authority.
 */
package ir.lantara.app.network;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    public interface OnDownloadComplete {
        void onSuccess(Uri uri, File file);

        void onError(Exception error);

        /**
         * Called once per download, and always before onSuccess or onError, because it is posted
         * to the main queue first.
         */
        void isCached(boolean value);
    }

    /**
     * Downloads baseUrl + fileUrl as fileName, unless it is already there. isExcel true saves to
     * Documents/Finca, false to the cache folder. Every callback runs on the main thread.
     */
    public static void download(Context context, String baseUrl, String fileUrl, String fileName, boolean isExcel, OnDownloadComplete callback) {
        Handler main = new Handler(Looper.getMainLooper());
        File folder = isExcel
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Finca")
                : context.getCacheDir();
        // The result is ignored; if the folder cannot be created, the write below fails and the
        // failure is reported through onError.
        folder.mkdirs();
        File file = new File(folder, fileName);

        // The file counting as cached depends only on whether it exists; its size and age are not
        // checked.
        if (file.exists()) {
            main.post(() -> {
                callback.isCached(true);
                deliver(context, file, callback);
            });
            return;
        }

        main.post(() -> callback.isCached(false));
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + fileUrl).openConnection();
                int code = connection.getResponseCode();
                // Example: a 404 or a 500 becomes an IOException that lands in the catch below.
                if (code < 200 || code > 299)
                    throw new IOException("HTTP " + code + " for " + baseUrl + fileUrl);

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                }
                main.post(() -> deliver(context, file, callback));
            } catch (Exception e) {
                // Removes a partly written file, so the next call does not mistake it for a cached
                // copy.
                file.delete();
                main.post(() -> callback.onError(e));
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }).start();
    }

    private static void deliver(Context context, File file, OnDownloadComplete callback) {
        Uri uri;
        try {
            // Throws when the authority is not declared or the file lies outside the provider's
            // configured paths; that failure becomes onError.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess(uri, file);
    }
}
